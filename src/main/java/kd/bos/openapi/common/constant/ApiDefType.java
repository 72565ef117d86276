/*
 * How a custom API is defined, by the code its record stores in apideftype: "2" for a custom
 * controller method, "3" for a WSDL service, which gets the whole request map as its one argument.
 */
package kd.bos.openapi.common.constant;

public enum ApiDefType {
    CUSTOM("2"),
    WSDL("3");

    private final String code;

    ApiDefType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @param code 定义方式编码
     * @return 对应的定义方式，未知编码返回null
     */
    public static ApiDefType getApiDefType(String code) {
        for (ApiDefType type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
