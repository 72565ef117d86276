/*
 * Stand-in for the platform's row of a data set; its text is the JSON array of its values.
 */
package kd.bos.algo;

import com.alibaba.fastjson.JSON;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    @Override
    public String toString() {
        return JSON.toJSONString(values);
    }
}
