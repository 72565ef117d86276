/*
 * Reads typed switches for the save and import path from an untyped options map. getBooleanOption
 * and getStringOption are the shared readers, and each named accessor fixes one key and its
 * default. A null map or an absent key always yields the default. The two three-state methods
 * instead return a string, which is empty when the option is unset.
 */
package kd.bos.openapi.service.save.service.util;

import java.util.Map;

public class OptionsUtil {


    /**
     * A Boolean is used as is, and a String goes through parseBoolean, so only "true" in any case
     * is true and "yes" or "1" is false. Any other type, such as Integer 1, or a null value under
     * a present key falls back to defaultVal.
     */
    public static boolean getBooleanOption(Map<String, Object> options, String key, boolean defaultVal) {
        if (options != null && options.containsKey(key)) {
            Object value = options.get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            } else if (value instanceof String) {
                return Boolean.parseBoolean((String) value);
            }
            return defaultVal;
        }
        return defaultVal;
    }

    public static String getStringOption(Map<String, Object> options, String key, String defaultVal) {
        if (options != null && options.containsKey(key)) {
            // A present key mapped to null throws NullPointerException. Other values become their
            // toString, e.g. Boolean.FALSE gives "false".
            return options.get(key).toString();
        }
        return defaultVal;
    }

    /**
     * 判断是否检查单据体@itemid的值是否合法
     *
     * @param options OperateOption
     * @return 检查单据体@itemid的值是否合法
     */
    public static boolean isCheckEntryId(Map<String, Object> options) {
        return getBooleanOption(options, "is_checkentryid", true);
    }

    /**
     * 是否执行PropertyChange
     *
     * @param options 操作参数
     * @return 是否执行PropertyChange
     */
    public static boolean isFirePropChanged(Map<String, Object> options) {
        return getBooleanOption(options, "firePropChanged", false);
    }

    /**
     * 是否执行initImportData事件
     *
     * @param options 操作参数
     * @return true 执行
     */
    public static boolean isImportInit(Map<String, Object> options) {
        return getBooleanOption(options, "is_importinit", true);
    }

    /**
     * 导入只新增数据
     *
     * @param options 操作参数
     * @return 默认：false
     */
    public static boolean isOnlyNew(Map<String, Object> options) {
        if (options != null && options.containsKey("importType")) {
            // The match ignores case, so "NEW" also counts. A present key with a null value throws
            // NullPointerException.
            return "new".equalsIgnoreCase(options.get("importType").toString());
        }
        return false;
    }

    /**
     * 是否执行afterCreateNewData事件
     *
     * @param options 操作参数
     * @return 默认：TRUE
     */
    public static boolean fireAfterCreateNewData(Map<String, Object> options) {
        return getBooleanOption(options, "fireAfterCreateNewData", true);
    }

    /**
     * 是否支持字段控制方案
     *
     * @param options 操作参数
     * @return 默认：TRUE
     */
    public static boolean fireFieldControlRule(Map<String, Object> options) {
        // Only the text "false" in any case turns this off, so Boolean.FALSE disables it while "0"
        // or "no" leave it on.
        return !"false".equalsIgnoreCase(getStringOption(options, "fireFieldControlRule", "true"));
    }

    public static boolean isOverrideEntry(Map<String, Object> options) {
        return getBooleanOption(options, "OverrideEntry", false);
    }

    /**
     * 是否检查状态：未设置时返回空串，值为"false"时返回"false"，否则返回"true"
     */
    public static String isCheckStatus(Map<String, Object> options) {
        String falg = "";
        if (null != options && options.size() > 0 && null != options.get("isCheckStatus")) {
            // The comparison is case-sensitive equals against a String, so "FALSE" or
            // Boolean.FALSE give "true".
            falg = options.get("isCheckStatus").equals("false") ? "false" : "true";
        }
        return falg;
    }

    public static boolean isNeedCheckApiImportBasedataRule(Map<String, Object> options) {
        // Enabled only by "true" in any case; absent means false.
        return "true".equalsIgnoreCase(getStringOption(options, "checkApiImportBasedataRule", "false"));
    }

    /**
     * 是否移除状态控制：未设置时返回空串，值为"true"时返回"true"，否则返回"false"
     */
    public static String isRmStatusControl(Map<String, Object> options) {
        String falg = "";
        if (null != options && options.size() > 0 && null != options.get("rmStatusControl")) {
            // The comparison is case-sensitive, so "TRUE" or Boolean.TRUE give "false".
            falg = options.get("rmStatusControl").equals("true") ? "true" : "false";
        }
        return falg;
    }

    /**
     * 是否执行afterImportData事件
     *
     * @param options OperateOption
     * @return whether fire
     */
    public static boolean isFireAfterImportData(Map<String, Object> options) {
        return getBooleanOption(options, "fireAfterImportData", true);
    }

    /**
     * 是否需要附加分录行
     */
    public static boolean isAppendEntryRows(Map<String, Object> options) {
        return getBooleanOption(options, "bos_save_appendentryrows", false);
    }

    /**
     * 创建模型数据执行firePropertyChanged
     *
     * @param options 操作参数
     * @return 默认：false
     */
    public static boolean firePropChangedOnAdd(Map<String, Object> options) {
        return getBooleanOption(options, "firePropChangedOnAdd", false);
    }

    public static String getStrictValidation(Map<String, Object> options) {
        // The value is passed on as text with default "true", and any non-null value is accepted
        // unchecked.
        return getStringOption(options, "strictvalidation", "true");
    }

    /**
     * 是否返回新增行id
     *
     * @param options 操作参数
     * @return 默认：false
     */
    public static boolean isReturnEntryIds(Map<String, Object> options) {
        return getBooleanOption(options, "isReturnEntryIds", false);
    }

}
