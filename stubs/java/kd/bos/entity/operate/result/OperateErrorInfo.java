/*
 * Stand-in for the platform's error of an operation on one data entity, with an error code.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo extends OperateInfo {

    private static final long serialVersionUID = 1L;

    private String errorCode;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String errorCode, String message, Object pkValue) {
        this.errorCode = errorCode;
        setMessage(message);
        setPkValue(pkValue);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
