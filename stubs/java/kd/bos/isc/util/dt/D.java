/*
 * Stand-in for the platform's value conversions.
 */
package kd.bos.isc.util.dt;

public class D {

    /**
     * A value as a boolean: true, "true" (any case) or "1".
     */
    public static boolean x(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString().trim())
                || "true".equalsIgnoreCase(value.toString().trim()));
    }
}
