/*
 * The counts of a V3 save.
 */
package kd.bos.openapi.common.result.v3;

import java.io.Serializable;

public class OpenApiV3SaveSummary implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Number of records in the save request.
     */
    private int totalCount;
    /**
     * Records whose item result kept success true; failCount counts the rest.
     */
    private int successCount;
    private int failCount;

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    /**
     * The setters only store the given number and nothing here derives one count from another, so
     * the caller keeps successCount plus failCount equal to totalCount.
     */
    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }
}
