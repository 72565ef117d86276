/*
 * The reply of an OpenAPI call as its caller sees it: status, error code, message and data; beside
 * them, not written into the reply's body, the API's response with the HTTP status and the headers
 * that the API set.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

import kd.bos.openapi.api.model.OpenApiResponse;

public class OpenApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean status;
    private String errorCode;
    private String message;
    private Object data;
    private transient OpenApiResponse<?> response;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public OpenApiResponse<?> getResponse() {
        return response;
    }

    public void setResponse(OpenApiResponse<?> response) {
        this.response = response;
    }
}
