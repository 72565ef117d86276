/*
 * Outcome of one API call returned to the caller: a success flag, the typed response, the time
 * taken, and on failure an error code, message and optional exception. The static of, ofTrue and
 * ofFalse factories all end in the six-argument of. The plugin instance id and extension data are
 * set afterwards through their setters.
 */
package kd.bos.openapi.api.result;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * API 返回结果：是否成功、响应、耗时、错误码与错误信息
 *
 * @param <T> 返回数据类型
 */
public class ApiServiceData<T> {

    private boolean status;
    private OpenApiResponse<T> response;
    private long cost;
    private String errorCode;
    private String message;
    private OpenApiException exception;
    private String pluginInstanceId;
    private Map<String, Object> extData;

    public static <T> ApiServiceData<T> of(boolean status, OpenApiResponse<T> response, long cost) {
        // Whatever status is passed, this overload leaves the error code, message and exception
        // null.
        return of(status, response, cost, null, null, null);
    }

    /**
     * 结果的错误码与错误信息取自异常
     */
    public static <T> ApiServiceData<T> of(boolean status, OpenApiResponse<T> response, long cost, OpenApiException exception) {
        // Takes the code from the status code of the exception's ApiErrorCode and the message from
        // getMessage. A null exception here throws NullPointerException.
        return of(status, response, cost, exception.getApiErrorCode().getStatusCode(), exception.getMessage(), exception);
    }

    public static <T> ApiServiceData<T> of(boolean status, OpenApiResponse<T> response, long cost, String errorCode,
            String message, OpenApiException exception) {
        ApiServiceData<T> data = new ApiServiceData<>();
        data.status = status;
        data.response = response;
        data.cost = cost;
        data.errorCode = errorCode;
        data.message = message;
        data.exception = exception;
        return data;
    }

    public static <T> ApiServiceData<T> ofTrue(OpenApiResponse<T> response, long cost) {
        return of(true, response, cost);
    }

    public static <T> ApiServiceData<T> ofTrue(OpenApiResponse<T> response, long startTime, long endTime) {
        // Cost is endTime minus startTime, so a start of 1000 and an end of 1250 give 250, in
        // whatever unit both times share.
        return of(true, response, endTime - startTime);
    }

    public static <T> ApiServiceData<T> ofFalse(String errorCode, String message, OpenApiResponse<T> response, long cost) {
        // No exception is kept, so getException returns null for results built this way.
        return of(false, response, cost, errorCode, message, null);
    }

    public static <T> ApiServiceData<T> ofFalse(String errorCode, String message, OpenApiResponse<T> response, long cost,
            OpenApiException exception) {
        return of(false, response, cost, errorCode, message, exception);
    }

    public boolean isStatus() {
        return status;
    }

    public OpenApiResponse<T> getResponse() {
        return response;
    }

    public long getCost() {
        return cost;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public OpenApiException getException() {
        return exception;
    }

    public String getPluginInstanceId() {
        return pluginInstanceId;
    }

    public void setPluginInstanceId(String pluginInstanceId) {
        this.pluginInstanceId = pluginInstanceId;
    }

    public Map<String, Object> getExtData() {
        return extData;
    }

    public void setExtData(Map<String, Object> extData) {
        this.extData = extData;
    }
}
