/*
 * One page of a query API's result: the rows, the filter text that was applied, the total count of
 * matching records, and the paging position with a last-page flag. Every field is a plain value
 * set by the caller. Nothing here derives lastPage from totalCount, pageNo and pageSize, so those
 * values agree only if the caller sets them to.
 */
package kd.bos.openapi.api.result;

import java.util.List;
import java.util.Map;

/**
 * 查询API的结果：一页数据、总数与分页信息
 */
public class ApiQueryResult {

    private String filter;
    private List<Map<String, Object>> rows;
    private int totalCount;
    private boolean lastPage;
    private int pageNo;
    private int pageSize;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
