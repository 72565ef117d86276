/*
 * Stand-in for the platform's AI command service. No AI service is rebuilt: the command is
 * answered with itself, as it was received.
 */
package kd.bos.service.webapi;

import kd.bos.entity.api.AICommand;

public class AICommandService {

    public Object doCommand(AICommand command) {
        return command;
    }
}
