/*
 * The reply of a custom API method: a success flag (true unless set otherwise, so that a result
 * built with new and only given data is a success), the error code and message, and the data.
 */
package kd.bos.openapi.common.result;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CustomApiResult<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "是否成功", example = "true")
    private boolean status = true;

    @ApiParam(value = "错误码", example = "0")
    private String errorCode;

    @ApiParam("提示信息")
    private String message;

    @ApiParam("数据")
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setData(data);
        return result;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.setStatus(false);
        result.setErrorCode(errorCode);
        result.setMessage(message);
        return result;
    }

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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
