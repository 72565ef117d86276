/*
 * Save outcome of one bill. ApiSaveResult.of merges these items, sorting on billIndex and counting
 * billStatus true as a success.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一张单据的保存结果：请求中的序号、id、编号、判重键值、分录id与错误
 */
public class ApiSaveItemData {

    private int billIndex;
    private boolean billStatus;
    private String id;
    private String number;
    /**
     * keys and entryIds start as empty maps and have no setters, so they are filled through their
     * getters.
     */
    private Map<String, String> keys = new HashMap<>();
    private Map<String, List<Long>> entryIds = new HashMap<>();
    /**
     * Starts empty. ApiSaveResult.fetchFirstErrorMessage walks these errors in list order.
     */
    private List<ApiSaveRowErrorData> errors = new ArrayList<>();

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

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

    public Map<String, String> getKeys() {
        return keys;
    }

    /**
     * @return 分录标识与分录行id
     */
    public Map<String, List<Long>> getEntryIds() {
        return entryIds;
    }

    public List<ApiSaveRowErrorData> getErrors() {
        return errors;
    }

    public void setErrors(List<ApiSaveRowErrorData> errors) {
        this.errors = errors;
    }
}
