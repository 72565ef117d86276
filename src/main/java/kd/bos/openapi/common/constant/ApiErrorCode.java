/*
 * The error codes of the OpenAPI replies. getStatusCode is the code text that goes into a failed
 * result (beside the free codes of custom APIs), and toString the readable message of the code in
 * the current language.
 */
package kd.bos.openapi.common.constant;

import kd.bos.dataentity.resource.ResManager;

public enum ApiErrorCode {
    HTTP_BAD_REQUEST("400", "请求参数错误。", "ApiErrorCode_0"),
    HTTP_NOT_ACCEPTABLE("406", "请求无法被接受。", "ApiErrorCode_1"),
    HTTP_INTERNAL_ERROR("500", "服务内部错误。", "ApiErrorCode_2"),
    Data_Invalid("1001", "数据校验不通过。", "ApiErrorCode_3"),
    Data_Duplicate("1002", "数据重复。", "ApiErrorCode_4"),
    Data_NoAuth("1003", "无数据权限。", "ApiErrorCode_5"),
    Data_Repeat_Execute("1004", "请求正在执行中，请勿重复提交。", "ApiErrorCode_6"),
    Data_UpdateFail("1005", "数据更新失败。", "ApiErrorCode_7"),
    PLUGIN_ERROR("1006", "插件执行错误。", "ApiErrorCode_8");

    private final String statusCode;
    private final String message;
    private final String resourceId;

    ApiErrorCode(String statusCode, String message, String resourceId) {
        this.statusCode = statusCode;
        this.message = message;
        this.resourceId = resourceId;
    }

    /**
     * 错误码
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * 错误码的提示信息
     */
    @Override
    public String toString() {
        return ResManager.loadKDString(message, resourceId, ResSystemType.SERVICE.getType());
    }
}
