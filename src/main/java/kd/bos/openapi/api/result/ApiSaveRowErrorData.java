/*
 * One failed row of a save: the entity it belongs to, the key values that locate it, and its
 * messages. keys and rowMsg start empty rather than null. rowMsg is a set, so a repeated message
 * is kept once and its order is not fixed.
 */
package kd.bos.openapi.api.result;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 保存失败的一行：所在实体、定位的键值与错误信息
 */
public class ApiSaveRowErrorData {

    private String entityKey;
    private Map<String, String> keys = new HashMap<>();
    private Set<String> rowMsg = new HashSet<>();

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public Map<String, String> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, String> keys) {
        this.keys = keys;
    }

    public Set<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(Set<String> rowMsg) {
        this.rowMsg = rowMsg;
    }
}
