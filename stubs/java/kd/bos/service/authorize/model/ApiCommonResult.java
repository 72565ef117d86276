/*
 * Stand-in for the platform's result of an authorization service call: success or failure with an
 * error code and a message, read through getters when written as JSON.
 */
package kd.bos.service.authorize.model;

import java.io.Serializable;

public class ApiCommonResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    private final String errorCode;
    private final String message;

    private ApiCommonResult(boolean success, String errorCode, String message) {
        this.success = success;
        this.errorCode = errorCode;
        this.message = message;
    }

    public static <T> ApiCommonResult<T> getSuccessResult(String errorCode, String message) {
        return new ApiCommonResult<>(true, errorCode, message);
    }

    public static <T> ApiCommonResult<T> getFailResult(String errorCode, String message) {
        return new ApiCommonResult<>(false, errorCode, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
