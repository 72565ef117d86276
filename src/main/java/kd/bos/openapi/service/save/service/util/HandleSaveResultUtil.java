/*
 * Merges the outcome of a platform save into per-record OpenApiV3 item results keyed by primary
 * key, then builds the response with a summary. handle first marks items that have a matching
 * OperateErrorInfo as failed. It then puts the map's values into the result list, and
 * handleItemResult fills in bill numbers, decides success for the remaining items and counts them.
 * The list and the map hold the same item objects, so edits made in handleItemResult after the
 * list is built still show in the returned result.
 */
package kd.bos.openapi.service.save.service.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveItemResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveSummary;
import kd.bos.openapi.common.util.CollectionUtil;

public class HandleSaveResultUtil {

    public static OpenApiV3SaveResult handle(OperationResult operationResult,
                                             Map<Object, OpenApiV3SaveItemResult> resultMap) {
        OpenApiV3SaveResult saveResult = new OpenApiV3SaveResult();
        List<IOperateInfo> validateInfo = operationResult.getAllErrorOrValidateInfo();//校验结果
        if (CollectionUtil.isNotEmpty(validateInfo)) {
            for (IOperateInfo iOperateInfo : validateInfo) {
                if (iOperateInfo instanceof OperateErrorInfo) {
                    OperateErrorInfo curErr = (OperateErrorInfo) iOperateInfo;
                    Object pkValue = curErr.getPkValue();
                    // Errors without a pk value, or whose pk is not a key of resultMap, are
                    // dropped and reach no item. The item message is the title and the message
                    // joined by one space.
                    if (pkValue != null) {
                        OpenApiV3SaveItemResult itemResult = resultMap.get(pkValue);
                        if (itemResult != null) {
                            itemResult.setSuccess(false);
                            itemResult.setErrorMessage(curErr.getTitle() + " " + curErr.getMessage());
                            itemResult.setErrorCode(curErr.getErrorCode());
                        }
                    }
                }
            }
        }
        saveResult.setResults(new ArrayList<>(resultMap.values()));
        handleItemResult(operationResult, resultMap, saveResult);
        return saveResult;

    }

    /**
     * Every entry increments exactly one counter, so successCount plus failCount always equals
     * resultMap.size().
     */
    private static void handleItemResult(OperationResult operationResult,
                                         Map<Object, OpenApiV3SaveItemResult> resultMap,
                                         OpenApiV3SaveResult saveResult) {
        int failCount = 0;
        int successCount = 0;
        Map<Object, String> billNos = operationResult.getBillNos();
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        boolean isEmpty = CollectionUtil.isEmpty(successPkIds);
        for (Map.Entry<Object, OpenApiV3SaveItemResult> entry : resultMap.entrySet()) {
            OpenApiV3SaveItemResult itemResult = entry.getValue();
            // Items that failed earlier, through validation errors above or through a cancelled
            // initImportData, keep their own message and count as failures.
            if (!itemResult.isSuccess()) {//已存在错误，就不再处理
                failCount++;
                continue;
            }
            // For the other items, success is membership of the key in successPkIds by equals, so
            // the key's type must match the stored ids.
            Object pkValue = entry.getKey();
            if (pkValue != null) {//设置单据编号
                // Bill numbers are looked up by the key's string form, e.g. a Long key 100 is
                // looked up as "100".
                String billNo = billNos.get(String.valueOf(pkValue));
                if (billNo != null) {
                    itemResult.setBillno(billNo);
                }
            }
            //设置成功失败
            itemResult.setSuccess(isEmpty ? false : successPkIds.contains(pkValue));
            //没有成功的数据时显示操作的错误信息
            if (isEmpty) {
                // When no pk succeeded at all, every remaining item fails with the operation-level
                // message, e.g. three items and an empty successPkIds give failCount 3.
                itemResult.setErrorMessage(operationResult.getMessage());
            }
            //统计成功失败数
            if (itemResult.isSuccess()) {
                successCount++;
            } else {
                failCount++;
            }
        }
        OpenApiV3SaveSummary summary = new OpenApiV3SaveSummary();
        summary.setTotalCount(resultMap.size());
        summary.setSuccessCount(successCount);
        summary.setFailCount(failCount);
        saveResult.setSummary(summary);
    }

}
