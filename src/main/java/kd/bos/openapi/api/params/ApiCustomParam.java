/*
 * Carries the request of a custom API call together with the target it is dispatched to: a class
 * name, a method name, and the method's arguments keyed by parameter name. The request body type
 * is a string-keyed map. The plugin type is the top-level ApiPlugin, so any plugin fits. The HTTP
 * method and the API definition type are held as string codes, not enums.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 自定义API参数：控制器类、方法与按参数名的方法入参
 */
public class ApiCustomParam extends ApiParam<Map<String, Object>, ApiPlugin> {

    private String className;
    private String methodName;
    /**
     * Null until set. The getter hands out this same map, so entries changed through it are seen
     * by every later reader.
     */
    private Map<String, Object> methodParam;
    private String httpMethod;
    private String apiDefTypeCode;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * @return 可修改的方法入参，键为参数名；请求体方式时为整个请求体
     */
    public Map<String, Object> getMethodParam() {
        return methodParam;
    }

    public void setMethodParam(Map<String, Object> methodParam) {
        this.methodParam = methodParam;
    }

    /**
     * @return HttpMethod的编码
     */
    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * @return ApiDefType的编码
     */
    public String getApiDefTypeCode() {
        return apiDefTypeCode;
    }

    public void setApiDefTypeCode(String apiDefTypeCode) {
        this.apiDefTypeCode = apiDefTypeCode;
    }
}
