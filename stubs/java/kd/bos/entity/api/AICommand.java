/*
 * Stand-in for the platform's command to the AI service: the task, the app, the command text, a
 * token, its parameters and the user's open id.
 */
package kd.bos.entity.api;

import java.util.Map;

public class AICommand {

    private String openId;
    private String taskId;
    private String appId;
    private String command;
    private String token;
    private Map<String, String> parameter;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Map<String, String> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, String> parameter) {
        this.parameter = parameter;
    }
}
