/*
 * Mutable holder for one query result. Setters keep the references they are given, and getters
 * return those same references, so callers share the lists.
 */
package kd.bos.mservice.form;

import java.util.List;

/**
 * 一次性查询的结果：本页行数、各行字段值与字段表头（name、caption、type的JSON文本）
 */
public class QueryResult {

    /**
     * Set by the caller. Nothing here ties it to the size of rows.
     */
    private int count;
    private List<Object> rows;
    private List<String> header;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<Object> getRows() {
        return rows;
    }

    public void setRows(List<Object> rows) {
        this.rows = rows;
    }

    public List<String> getHeader() {
        return header;
    }

    public void setHeader(List<String> header) {
        this.header = header;
    }
}
