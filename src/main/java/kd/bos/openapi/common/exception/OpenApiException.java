/*
 * The error of an OpenAPI call: it carries its ApiErrorCode, and optionally the HTTP status of the
 * reply. It is a KDException, so a controller's OpenApiException keeps its code when the custom
 * API path unwraps a KDException cause. The message is a template filled with the arguments only
 * when some are given, in either style the texts use: "%s"/"%1$s" (String.format) and "{0}"
 * (MessageFormat).
 */
package kd.bos.openapi.common.exception;

import java.text.MessageFormat;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

public class OpenApiException extends KDException {

    private static final long serialVersionUID = 1L;

    private final ApiErrorCode apiErrorCode;
    private final int httpStatus;

    public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
        this(null, errorCode, 0, message, args);
    }

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
        this(cause, errorCode, 0, message, args);
    }

    public OpenApiException(ApiErrorCode errorCode, String message, Throwable cause) {
        this(cause, errorCode, 0, message);
    }

    public OpenApiException(ApiErrorCode errorCode, int httpStatus, String message) {
        this(null, errorCode, httpStatus, message);
    }

    private OpenApiException(Throwable cause, ApiErrorCode errorCode, int httpStatus, String message, Object... args) {
        super(cause, new ErrorCode(errorCode.getStatusCode(), format(message, args)));
        this.apiErrorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    private static String format(String message, Object... args) {
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        String text = message.contains("%") ? String.format(message, args) : message;
        return text.contains("{") ? MessageFormat.format(text.replace("'", "''"), args) : text;
    }

    public ApiErrorCode getApiErrorCode() {
        return apiErrorCode;
    }

    /**
     * @return 指定的HTTP状态码，未指定时为0
     */
    public int getHttpStatus() {
        return httpStatus;
    }
}
