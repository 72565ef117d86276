/*
 * Result of one operation run over the bills matched by a filter: success, failure and total
 * counts, the filter text, a summary message, and the per-bill items. The counts are set one by
 * one and are not derived from the item list.
 */
package kd.bos.openapi.api.result;

import java.util.List;

/**
 * 按过滤条件批量操作的结果
 */
public class BaseFilterResult {

    private int successCount;
    private int failCount;
    private int totalCount;
    private String filter;
    private String message;
    /**
     * Null until set, unlike the item classes' lists; fetchFirstErrorMessage guards against that.
     */
    private List<BaseFilterItemData> result;

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<BaseFilterItemData> getResult() {
        return result;
    }

    public void setResult(List<BaseFilterItemData> result) {
        this.result = result;
    }

    /**
     * @return 第一条失败单据的第一条错误信息，没有时为汇总信息
     */
    public String fetchFirstErrorMessage() {
        // Skips successful bills and failed bills with no messages, then falls back to the summary
        // message, which may itself be null. Example: items [ok, failed with no errors, failed
        // with "x"] return "x".
        if (result != null) {
            for (BaseFilterItemData item : result) {
                if (!item.isBillStatus() && !item.getErrors().isEmpty()) {
                    return item.getErrors().get(0);
                }
            }
        }
        return message;
    }
}
