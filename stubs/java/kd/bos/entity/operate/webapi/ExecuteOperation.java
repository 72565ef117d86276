/*
 * Stand-in for the platform's web API running an operation of a form (delete, submit, audit,
 * unaudit, ...) by its key on the bills whose ids the request lists under "ids". The result holds
 * the ids that succeeded as data; the messages of the bills that failed, one a line, are its
 * message.
 */
package kd.bos.entity.operate.webapi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ExecuteOperation extends AbstractOperateWebApi {

    protected String operationKey;

    public ExecuteOperation(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public ApiResult execute() {
        Object ids = data.get("ids");
        Object[] pkIds = ids instanceof List ? ((List<?>) ids).toArray() : new Object[0];
        return result(OperationServiceHelper.executeOperate(operationKey, formId, pkIds, OperateOption.create()), new ArrayList<>());
    }

    /**
     * The result of the operation, failed also when errors were found before it ran.
     */
    protected static ApiResult result(OperationResult operationResult, List<String> errors) {
        for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
            errors.add(info.getMessage());
        }
        if (errors.isEmpty() && !operationResult.isSuccess()) {
            errors.add(operationResult.getMessage());
        }
        ApiResult result = new ApiResult();
        result.setSuccess(errors.isEmpty());
        result.setMessage(errors.isEmpty() ? null : String.join("\n", errors));
        result.setData(operationResult.getSuccessPkIds());
        return result;
    }
}
