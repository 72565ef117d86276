/*
 * Stand-in for the platform's result of an operation: success (true until set otherwise), a
 * message, the pk values that succeeded, their bill numbers (by the pk value's text), the errors
 * added by the caller (getAllErrorInfo, a live list) and those the operation found per data entity
 * (its validation); getAllErrorOrValidateInfo gives both.
 */
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new HashMap<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<OperateErrorInfo> validateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    /**
     * The errors the operation found on the data entities (live list).
     */
    public List<OperateErrorInfo> getValidateInfo() {
        return validateInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(allErrorInfo);
        all.addAll(validateInfo);
        return all;
    }
}
