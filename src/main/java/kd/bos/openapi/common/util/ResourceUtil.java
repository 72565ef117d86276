/*
 * Reads the service URL settings, which are system properties here; a missing one is null.
 */
package kd.bos.openapi.common.util;

public class ResourceUtil {

    public static String getServiceUrlProperty(String key) {
        return System.getProperty(key);
    }
}
