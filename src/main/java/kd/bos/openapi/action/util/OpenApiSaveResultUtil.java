/*
 * Turns mapping errors into a save result. There is one failed item per bill with errors, in the
 * order each bill first appears in the errors, and each item holds one row error keyed by the
 * form. ApiSaveResult.of receives these items and an empty list as its second argument.
 */
package kd.bos.openapi.action.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;

/**
 * 保存API的结果
 */
public class OpenApiSaveResultUtil {

    /**
     * 请求数据映射失败的结果：每张有错误的单据一个失败的结果，其错误信息按发生顺序
     * @param errors 映射错误
     * @param formId 单据的表单
     * @return 保存结果
     */
    public static ApiSaveResult convent(List<ApiSaveError> errors, String formId) {
        Map<Integer, ApiSaveItemData> items = new LinkedHashMap<>();
        for (ApiSaveError error : errors) {
            // The first error of a bill creates its item. Later errors for the same bill index
            // reuse it.
            ApiSaveItemData item = items.computeIfAbsent(error.getBillIndex(), index -> {
                ApiSaveItemData itemData = new ApiSaveItemData();
                itemData.setBillIndex(index);
                ApiSaveRowErrorData rowError = new ApiSaveRowErrorData();
                rowError.setEntityKey(formId);
                // A LinkedHashSet keeps messages in order and drops an exact repeat of a message
                // for the same bill.
                rowError.setRowMsg(new LinkedHashSet<>());
                itemData.getErrors().add(rowError);
                return itemData;
            });
            // The message goes to the first row error of the item.
            item.getErrors().get(0).getRowMsg().add(error.getMessage());
        }
        return ApiSaveResult.of(new ArrayList<>(items.values()), Collections.emptyList());
    }
}
