/*
 * Mutable carrier for an API response: data and headers are set by the constructor or setters,
 * together with an HTTP status.
 */
package kd.bos.openapi.api.model;

import java.util.Map;

/**
 * API响应：返回数据、响应头与HTTP状态
 *
 * @param <T> 返回数据类型
 */
public class OpenApiResponse<T> {

    private T data;
    private Map<String, String> responseHeaders;
    /**
     * Starts at 200, so a response reports OK unless a status is set.
     */
    private int httpStatus = 200;

    public OpenApiResponse() {
    }

    /**
     * Leaves the status at its default of 200.
     */
    public OpenApiResponse(T data, Map<String, String> responseHeaders) {
        this.data = data;
        this.responseHeaders = responseHeaders;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }
}
