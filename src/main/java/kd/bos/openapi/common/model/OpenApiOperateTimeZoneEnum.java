/*
 * The multi-time-zone setting of an API, by the code its record stores: "0" (or none) follows the
 * system parameter is_timezone, "1" turns the conversion on and "2" off for that API.
 */
package kd.bos.openapi.common.model;

public enum OpenApiOperateTimeZoneEnum {
    FOLLOW_SYSTEM("0"),
    ENABLE("1"),
    DISABLE("2");

    private final String code;

    OpenApiOperateTimeZoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param apiSetting API的多时区设置编码
     * @param sysIsTimezone 系统参数is_timezone的值
     * @return 是否按多时区转换时间
     */
    public static boolean supportsMultipleTimeZone(String apiSetting, String sysIsTimezone) {
        if (ENABLE.code.equals(apiSetting)) {
            return true;
        }
        return !DISABLE.code.equals(apiSetting) && "true".equalsIgnoreCase(sysIsTimezone);
    }
}
