/*
 * The operation kinds of the APIs. getOp is the operation key an API record names ("query",
 * "save", ...); the kinds that are not an operation of a form (script and custom APIs) have an
 * empty key. getPluginClass is the plugin interface the APIs of the kind take.
 */
package kd.bos.openapi.common.constant;

import kd.bos.openapi.api.plugin.ApiDeletePlugin;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

public enum ApiOperationType {
    QUERY("query", ApiQueryPlugin.class),
    SAVE("save", ApiSavePlugin.class),
    DELETE("delete", ApiDeletePlugin.class),
    SUBMIT("submit", ApiPlugin.class),
    AUDIT("audit", ApiPlugin.class),
    UNAUDIT("unaudit", ApiPlugin.class),
    APPEND_ENTRY_ROWS("appendentryrows", ApiPlugin.class),
    DELETE_ENTRY_ROWS("deleteentryrows", ApiPlugin.class),
    SCRIPT("", ApiPlugin.class),
    CUSTOM("", ApiPlugin.class);

    private final String op;
    private final Class<? extends ApiPlugin> pluginClass;

    ApiOperationType(String op, Class<? extends ApiPlugin> pluginClass) {
        this.op = op;
        this.pluginClass = pluginClass;
    }

    public Class<? extends ApiPlugin> getPluginClass() {
        return pluginClass;
    }

    public String getOp() {
        return op;
    }

    /**
     * @param op 操作编码，不区分大小写
     * @return 对应的操作类型，空或未知编码返回null
     */
    public static ApiOperationType getTypeByOp(String op) {
        if (op == null || op.isEmpty()) {
            return null;
        }
        for (ApiOperationType type : values()) {
            if (type.op.equalsIgnoreCase(op)) {
                return type;
            }
        }
        return null;
    }
}
