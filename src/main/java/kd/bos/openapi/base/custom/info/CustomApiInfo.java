/*
 * The description of a custom API endpoint: URL, request method, name, headers, error codes, and
 * the request and response parameter trees. It is returned to callers as JSON.
 */
package kd.bos.openapi.base.custom.info;

import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.constant.HttpMethod;

public class CustomApiInfo {

    private String url;
    private HttpMethod httpMethod;
    private String name;
    /**
     * headers and errorCodes stay null until the first add, so their getters return null rather
     * than an empty list for an endpoint with none.
     */
    private List<CustomApiHeader> headers;
    private List<CustomApiErrorCode> errorCodes;
    private List<CustomApiParam> request;
    private List<CustomApiParam> response;

    public String getUrl() {
        return url;
    }

    /**
     * 设置路径：类上的映射路径在前，方法上的映射路径随后设置时接在其后，
     * 如 "/openapi/test2" 与 "getCustomTest" 得到 "/openapi/test2/getCustomTest"
     *
     * @param url 映射路径，有无前导 "/" 均可
     */
    public void setUrl(String url) {
        // Null or empty input leaves the path unchanged, so an empty method mapping keeps the
        // class path as it is.
        if (url == null || url.isEmpty()) {
            return;
        }
        // Adds a missing leading slash, so "getCustomTest" becomes "/getCustomTest".
        String path = url.startsWith("/") ? url : "/" + url;
        if (this.url == null) {
            this.url = path;
        } else {
            // Drops one trailing slash of the current path before appending. Example:
            // "/openapi/test2/" and "/a" give "/openapi/test2/a", not a double slash. Each further
            // call appends again.
            this.url = (this.url.endsWith("/") ? this.url.substring(0, this.url.length() - 1) : this.url) + path;
        }
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<CustomApiHeader> getHeaders() {
        return headers;
    }

    public void addHeader(CustomApiHeader header) {
        if (headers == null) {
            headers = new ArrayList<>();
        }
        headers.add(header);
    }

    public List<CustomApiErrorCode> getErrorCodes() {
        return errorCodes;
    }

    public void addErrorCodes(CustomApiErrorCode errorCode) {
        if (errorCodes == null) {
            errorCodes = new ArrayList<>();
        }
        errorCodes.add(errorCode);
    }

    public List<CustomApiParam> getRequest() {
        return request;
    }

    public void setRequest(List<CustomApiParam> request) {
        // Stores the given list itself, so later changes to that list show up here.
        this.request = request;
    }

    public List<CustomApiParam> getResponse() {
        return response;
    }

    public void setResponse(List<CustomApiParam> response) {
        this.response = response;
    }
}
