/*
 * The operation kinds of the APIs. getOp is the operation key an API record names ("query",
 * "save", ...); the kinds that are not an operation of a form (script and custom APIs) have an
 * empty key.
 */
package kd.bos.openapi.common.constant;

public enum ApiOperationType {
    QUERY("query"),
    SAVE("save"),
    DELETE("delete"),
    SUBMIT("submit"),
    AUDIT("audit"),
    UNAUDIT("unaudit"),
    APPEND_ENTRY_ROWS("appendentryrows"),
    DELETE_ENTRY_ROWS("deleteentryrows"),
    SCRIPT(""),
    CUSTOM("");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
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
