/*
 * Carrier for one API call's request. The data, headers, URL and API configuration are set
 * together by the four-argument constructor, and only data can be replaced afterwards.
 */
package kd.bos.openapi.api.model;

import java.util.Map;

/**
 * API请求：请求数据、请求头、请求地址与被调用API的配置
 *
 * @param <T> 请求数据类型
 */
public class OpenApiRequest<T> {

    private T data;
    private Map<String, String> requestHeaders;
    private String httpRequestUrl;
    /**
     * ApiQuery reads its URL to find the cached API model.
     */
    private ServiceApiData serviceApiData;

    /**
     * Leaves every field null until setData, which is the only setter.
     */
    public OpenApiRequest() {
    }

    public OpenApiRequest(T data, Map<String, String> requestHeaders, String httpRequestUrl, ServiceApiData serviceApiData) {
        this.data = data;
        this.requestHeaders = requestHeaders;
        this.httpRequestUrl = httpRequestUrl;
        this.serviceApiData = serviceApiData;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getHttpRequestUrl() {
        return httpRequestUrl;
    }

    public ServiceApiData getServiceApiData() {
        return serviceApiData;
    }
}
