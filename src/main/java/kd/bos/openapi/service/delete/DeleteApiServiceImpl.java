/*
 * Deletes the records of a form that match a request filter and reports the outcome for each
 * record. doExecute builds the filter from the URL and request parameters, passes it through each
 * delete plugin in turn, and looks up the matching primary keys. It reads the ids and, where the
 * entity stores one, the bill numbers before the delete runs. It then runs the operation named in
 * the request with options built by createOption. Finally it builds one result item per key, with
 * a success flag and error messages, and returns a success or failure response that carries the
 * elapsed time.
 */
package kd.bos.openapi.service.delete;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.DeleteApiService;
import kd.bos.openapi.api.params.ApiDeleteParam;
import kd.bos.openapi.api.plugin.ApiDeletePlugin;
import kd.bos.openapi.api.result.ApiDeleteResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.service.AbstractApiService;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.statusconvert.StatusConvertApiServiceImpl;
import kd.bos.openapi.service.util.ApiServiceDataUtil;
import kd.bos.openapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Has no instance state, so each call builds everything it needs from its ApiDeleteParam.
 */
public class DeleteApiServiceImpl extends AbstractApiService<ApiDeleteParam, ApiDeleteResult>
        implements DeleteApiService {

    private static final Log LOG = LogFactory.getLog(DeleteApiServiceImpl.class);


    @Override
    public ApiServiceData<ApiDeleteResult> doExecute(ApiDeleteParam param) {
        Pair<Boolean, QFilter> qFilterPair = FilterUtil.getQFilters(param.getRequest().getServiceApiData().getUrl(), param);
        QFilter originFilter = qFilterPair.getValue();
        // The filter is copied so that plugin rewrites never change the QFilter held in
        // qFilterPair; a null filter stays null here and a plugin may still supply one.
        QFilter filter = originFilter != null ? originFilter.copy() : null;
        List<ApiDeletePlugin> pluginList = getPlugin(param);
        for (ApiDeletePlugin plugin: pluginList) {
            // Plugins are chained in list order: each gets the previous plugin's filter and a
            // read-only view of the request data, so a plugin that returns null drops the
            // condition entirely.
            filter = plugin.getFilter(filter, Collections.unmodifiableMap(param.getRequest().getData()));
        }
        // Having no condition after the plugins is rejected as a bad request, so the delete never
        // runs without a filter.
        if(filter == null){
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("删除操作的条件不能为空。", "DeleteApiServiceImpl_0", "bos-open-service"));
        }
        QFilter[] filters = {filter};

        long start = System.currentTimeMillis();
        // Every matching key is fetched with no ordering, capped only by Integer.MAX_VALUE.
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys(param.getFormId(), filters, null, Integer.MAX_VALUE);
        // An empty match is an error, and the message includes the operation word and the filter
        // text.
        if (pkIds.size() == 0) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(ResManager.loadKDString("未查找到需要%1$s的数据，过滤条件为%2$s", "DeleteApiServiceImpl_1", "bos-open-service"), "delete", Arrays.toString(filters)));
        }
        // The row count is recorded for metrics; a failure here is only logged, so it cannot stop
        // the delete.
        try {
            // 埋点数据存入上下文
            ServiceApiContext.getContext().putExtData("rowCount", pkIds.size());
        } catch(Exception e) {
            LOG.warn("埋点数据存入上下文失败", e);
        }

        ApiServiceDataUtil.checkBillCount(pkIds.size());

        // 传入整数最大值表示数据溢出, 返回错误
        if(pkIds.size() == Integer.MAX_VALUE){
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(ResManager.loadKDString("要删除的数据超过最大值 %s, 请修改删除条件。", "DeleteApiServiceImpl_2", "bos-open-service"), Integer.MAX_VALUE));
        }

        FormConfig config = FormMetadataCache.getFormConfig(param.getFormId());
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(config.getEntityTypeId());

        String selectFields = "id";
        // The bill-number column is added only when the entity has one stored in the database,
        // giving a field list such as "id,<billNo field>".
        boolean dbBillnoExist = StatusConvertApiServiceImpl.isDbBillnoExist(dt);
        if(dbBillnoExist){
            selectFields = selectFields.concat(",").concat(dt.getBillNo());
        }
        // Ids and bill numbers are read before the delete, because deleted rows can no longer be
        // queried afterwards.
        DynamicObjectCollection returnFields = QueryServiceHelper.query(param.getFormId(), selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});

        //删除操作
        OperateOption option = this.createOption(param);
        // The operation number comes from the request, so the operation that runs is whatever the
        // caller names, applied to all matched keys in one call.
        OperationResult operationResult = OperationServiceHelper.executeOperate(param.getOperationNumber(),
                param.getFormId(), pkIds.toArray(), option);
        long end = System.currentTimeMillis();

        //组装部分
        ApiDeleteResult result = new ApiDeleteResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // Failures are counted as total minus successes: for example, 5 matched keys and 3
        // succeeded gives 2.
        result.setFailCount(pkIds.size() - operationResult.getSuccessPkIds().size());
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(pkIds.size());

        List<BaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
        result.setResult(resultsData);

        // One item is built per matched key, in query order, including the keys that failed.
        for (Object pkId: pkIds) {
            BaseFilterItemData data = new BaseFilterItemData();
            data.setId(pkId.toString());
            if(dbBillnoExist){
                // Each key is matched by a linear search over returnFields using equals, so the
                // cost grows with the square of the batch size.
                String sBillNo = returnFields.stream()
                        .filter(obj -> obj.get("id").equals(pkId)).findFirst()
                        .get().getString(dt.getBillNo());
                data.setNumber(sBillNo);
            }

            // A key counts as deleted only if it appears in the operation's success list.
            Optional<Object> first = operationResult.getSuccessPkIds().stream().filter(i -> i.equals(pkId)).findFirst();
            if (first == Optional.empty()) {
                //报错信息
                for (IOperateInfo iOperateInfo: operationResult.getAllErrorOrValidateInfo().stream().filter(ev -> ev.getPkValue().equals(pkId)).collect(Collectors.toList())) {
                    data.getErrors().add(iOperateInfo.getMessage());
                }
            }
            data.setBillStatus(first != Optional.empty());
            resultsData.add(data);
        }

        // The overall outcome follows operationResult; on failure the full per-row result is still
        // returned, with Data_Invalid and the first error message.
        if (operationResult.isSuccess()) {
            return ApiServiceData.ofTrue(ServiceApiContext.getResponse(result), end - start);
        } else {
            return ApiServiceData.ofFalse(
                    ApiErrorCode.Data_Invalid.getStatusCode(),
                    result.fetchFirstErrorMessage(),
                    ServiceApiContext.getResponse(result), end - start);
        }
    }


    /**
     * Copies every request option onto a fresh OperateOption as a variable value; an empty map
     * gives a default option.
     */
    private OperateOption createOption(ApiDeleteParam param) {
        OperateOption option = OperateOption.create();
        Map<String, String> optionsMap = param.getOptionsMap();
        for (Map.Entry<String, String> entry : optionsMap.entrySet()) {
            option.setVariableValue(entry.getKey(), entry.getValue());
        }
        return option;
    }
}
