/*
 * Null-safe text checks, and the text of a failed operation.
 */
package kd.bos.openapi.common.util;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Null-safe emptiness checks and a failure message: isEmpty treats only null and "" as empty, so "
 * " is not empty; getErrorMsg joins each error or validation message with CRLF and falls back to
 * the result's message when there is none.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * 操作失败的提示：各条错误信息以换行连接，没有时为结果的信息
     */
    public static String getErrorMsg(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            sb.append(sb.length() > 0 ? "\r\n" : "").append(info.getMessage());
        }
        return sb.length() > 0 ? sb.toString() : result.getMessage();
    }
}
