/*
 * Result of an operation on one bill matched by a filter: id, bill number, success flag and error
 * messages. The errors list starts empty, has no setter and is filled through getErrors.
 * BaseFilterResult reads its first entry for failed bills.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 按过滤条件操作的单据结果：id、单据编号、是否成功与错误信息
 */
public class BaseFilterItemData {

    private String id;
    private String number;
    private boolean billStatus;
    private List<String> errors = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }
}
