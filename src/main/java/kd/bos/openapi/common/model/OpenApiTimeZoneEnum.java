/*
 * The zone the times of a reply are written in, chosen by the system parameter is_utc: UTC when it
 * is "true", otherwise the client's zone named by the request's timezone header.
 */
package kd.bos.openapi.common.model;

public enum OpenApiTimeZoneEnum {
    UTC,
    CLIENT;

    public static OpenApiTimeZoneEnum getOpenApiTimeZone(String isUtc) {
        return "true".equalsIgnoreCase(isUtc) ? UTC : CLIENT;
    }
}
