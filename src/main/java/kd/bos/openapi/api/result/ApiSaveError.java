/*
 * Error for one bill found while mapping request data. billIndex is the bill's position in the
 * request. Neither field has a setter after construction.
 */
package kd.bos.openapi.api.result;

/**
 * 请求数据映射时一张单据的错误
 */
public class ApiSaveError {

    private int billIndex;
    private String message;

    public ApiSaveError() {
    }

    public ApiSaveError(int billIndex, String message) {
        this.billIndex = billIndex;
        this.message = message;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public String getMessage() {
        return message;
    }
}
