/*
 * The request methods of an API, with the codes the API records store in their httpmethod field:
 * "0" for GET and "1" for POST.
 */
package kd.bos.openapi.common.constant;

public enum HttpMethod {
    GET("0", "GET"),
    POST("1", "POST");

    private final String code;
    private final String name;

    HttpMethod(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * @param code 存储的请求方式编码
     * @return 对应的请求方式，未知编码返回null
     */
    public static HttpMethod fromCode(String code) {
        for (HttpMethod method : values()) {
            if (method.code.equals(code)) {
                return method;
            }
        }
        return null;
    }
}
