/*
 * Stand-in for the platform's resource manager: there are no resource bundles here, so each text
 * is returned as written in the code; arguments, when given, are put in by String.format for a
 * text with %s-style places, else by MessageFormat.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null || args == null || args.length == 0) {
            return description;
        }
        return description.contains("%") ? String.format(description, args) : MessageFormat.format(description, args);
    }
}
