/*
 * Stand-in for the platform's system operations of a form: the key of the operation of each type,
 * or null when the form has none.
 */
package kd.bos.entity.operate;

import java.util.List;
import java.util.Map;

public class Operations {

    private final List<Map<String, Object>> operations;

    public Operations(List<Map<String, Object>> operations) {
        this.operations = operations;
    }

    private String keyOf(String type) {
        for (Map<String, Object> op : operations) {
            if (type.equals(op.get("type"))) {
                return (String) op.get("key");
            }
        }
        return null;
    }

    public String getSave() {
        return keyOf("save");
    }

    public String getDelete() {
        return keyOf("delete");
    }

    public String getSubmit() {
        return keyOf("submit");
    }

    public String getAudit() {
        return keyOf("audit");
    }

    public String getUnAudit() {
        return keyOf("unaudit");
    }

    public String getStatusConvert() {
        return keyOf("statusconvert");
    }
}
