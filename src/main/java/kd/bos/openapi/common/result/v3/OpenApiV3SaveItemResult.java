/*
 * The outcome of one record of a V3 save: success (true until an error marks it), the error
 * message and code, the record's index in the request, its id and its bill number.
 */
package kd.bos.openapi.common.result.v3;

import java.io.Serializable;

public class OpenApiV3SaveItemResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String errorMessage;
    private String errorCode;
    private int index;
    private Object id;
    private String billno;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }
}
