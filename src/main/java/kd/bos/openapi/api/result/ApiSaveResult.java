/*
 * Save API result: merges the per-bill outcomes of inserted and updated bills into one list
 * ordered as in the request, with success and failure counts.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 保存API的结果：按请求顺序的单据结果与成功、失败数
 */
public class ApiSaveResult {

    private List<ApiSaveItemData> result = new ArrayList<>();
    private int successCount;
    private int failCount;

    /**
     * 合并新增与更新的结果，按单据在请求中的序号排列
     */
    public static ApiSaveResult of(List<ApiSaveItemData> inserts, List<ApiSaveItemData> updates) {
        ApiSaveResult saveResult = new ApiSaveResult();
        saveResult.result.addAll(inserts);
        saveResult.result.addAll(updates);
        // The sort is stable, so two items with the same billIndex keep inserts before updates.
        // Example: inserts at 0 and 2 and an update at 1 give the order 0, 1, 2.
        saveResult.result.sort(Comparator.comparingInt(ApiSaveItemData::getBillIndex));
        // Counts items whose billStatus is true. failCount is the remainder, so 3 items with 2
        // true give 2 and 1.
        saveResult.successCount = (int) saveResult.result.stream().filter(ApiSaveItemData::isBillStatus).count();
        saveResult.failCount = saveResult.result.size() - saveResult.successCount;
        return saveResult;
    }

    public List<ApiSaveItemData> getResult() {
        return result;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * @return 第一张失败单据的第一条错误信息
     */
    public String fetchFirstErrorMessage() {
        // Walks bills in billIndex order and their errors in list order. Row messages sit in a
        // HashSet, so which message of a row comes first is not fixed. Returns null when no row
        // has a message.
        for (ApiSaveItemData item : result) {
            for (ApiSaveRowErrorData error : item.getErrors()) {
                if (!error.getRowMsg().isEmpty()) {
                    return error.getRowMsg().iterator().next();
                }
            }
        }
        return null;
    }
}
