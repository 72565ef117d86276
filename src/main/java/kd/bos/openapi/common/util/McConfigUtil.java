/*
 * Reads the OpenAPI configuration, which is held in system properties here (one account, one
 * tenant): OpenApi.MaxBillCountControl (the most records one call may process), 
 * openapi.query.rows.limit (the most rows a query may read) and openapi.log.detail (whether the
 * calls write detailed logs).
 */
package kd.bos.openapi.common.util;

public class McConfigUtil {

    /**
     * 是否记录详细日志
     */
    public static boolean needWriteLogDetail() {
        return Boolean.parseBoolean(System.getProperty("openapi.log.detail", "false"));
    }

    /**
     * 读取当前租户的配置
     */
    public static String getPropertyByCurrTenant(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * 读取当前账套的配置，并转换为指定类型（String、Integer、Long、Boolean）；未配置时返回默认值
     */
    public static <T> T getPropertyByCurrent(String key, Class<T> cls, T defaultValue) {
        String value = System.getProperty(key);
        if (StringUtil.isEmpty(value)) {
            return defaultValue;
        }
        Object result = value;
        if (cls == Integer.class) {
            result = DataUtil.i(value);
        } else if (cls == Long.class) {
            result = DataUtil.l(value);
        } else if (cls == Boolean.class) {
            result = DataUtil.x(value);
        }
        return cls.cast(result);
    }
}
