/*
 * Stand-in for the platform's privacy center. No desensitizing rule is configured here, so every
 * value comes back as it is.
 */
package kd.bos.servicehelper.privacy;

public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(String entityNumber, String fieldPath, String lang, String scene, Object rule,
            Object value) {
        return value;
    }
}
