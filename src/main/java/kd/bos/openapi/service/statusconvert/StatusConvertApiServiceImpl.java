/*
 * Runs one bulk operation over every record that a request's filter matches, then reports the
 * outcome for each record. doExecute builds the filter through FilterUtil and the overridable
 * getFilter, then queries the matching ids, plus the bill number when that property has an alias.
 * It checks the row limit, runs the operation named by getRealOp with options from createOption,
 * and builds a BaseFilterResult that holds success and failure counts and one item per id.
 * operationNumber is instance state that must be set before doExecute, because getRealOp reads it.
 */
package kd.bos.openapi.service.statusconvert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.BaseFilterApiService;
import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.AbstractApiService;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.delete.DeleteApiServiceImpl;
import kd.bos.openapi.service.util.ApiServiceDataUtil;
import kd.bos.openapi.service.util.FilterUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Subclasses can override getFilter to narrow the request filter; operationNumber holds either a
 * fixed operation code or the common marker that getRealOp resolves.
 */
public abstract class StatusConvertApiServiceImpl<P extends BaseFilterParam<? extends ApiPlugin>, R extends BaseFilterResult> extends AbstractApiService<P, R> implements BaseFilterApiService<P, R> {
    private String operationNumber;
    private static final Log LOG = LogFactory.getLog(DeleteApiServiceImpl.class);

    @Override
    public ApiServiceData doExecute(P param) {
        Pair<Boolean, QFilter> qFilterPair = FilterUtil.getQFilters(param.getRequest().getServiceApiData().getUrl(), param);
        QFilter filter = this.getFilter(param, qFilterPair.getValue());
        // Both FilterUtil and getFilter may yield null; rejecting it here means the operation
        // never runs without a condition.
        if (filter == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("条件不能为空。", "RowStatusConvertApiServiceImpl_0", "bos-open-service"));

        }
        QFilter[] filters = new QFilter[]{filter};
        FormConfig config = FormMetadataCache.getFormConfig(param.getFormId());
        BillEntityType dt = (BillEntityType) EntityMetadataCache.getDataEntityType(config.getEntityTypeId());
        String selectFields = "id";
        // If getBillNo returns "billno" and that property has an alias, selectFields becomes
        // "id,billno"; otherwise only ids are read and items get no number.
        boolean dbBillnoExist = isDbBillnoExist(dt);
        if (dbBillnoExist) {
            selectFields = selectFields.concat(",").concat(dt.getBillNo());
        }
        DynamicObjectCollection query = QueryServiceHelper.query(param.getFormId(), selectFields, filters);
        int size = query.size();
        List<Object> pkIds = new ArrayList<>(size);
        Map<Object, Object> pkBillnoMap = new HashMap<>(size);
        for (DynamicObject dynamicObject : query) {
            Object id = dynamicObject.get("id");
            pkIds.add(id);
            // Keeps each row's bill number from before the operation, as a fallback for rows that
            // the later re-query no longer finds.
            pkBillnoMap.put(id, dbBillnoExist ? dynamicObject.get(dt.getBillNo()) : null);
        }
        if (pkIds.isEmpty()) {
            // The message names the resolved operation code, not the raw request value, together
            // with the filter text.
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(ResManager.loadKDString("未查找到需要%1$s的数据，过滤条件为%2$s", "RowStatusConvertApiServiceImpl_1", "bos-open-service"), this.getRealOp(param.getOperationNumber()), Arrays.toString(filters)));
        }
        try {
            // The rowCount metric is best effort: a failure is only logged and the operation still
            // runs.
            ServiceApiContext.getContext().putExtData("rowCount", pkIds.size());
        } catch (Exception e) {
            LOG.warn("埋点数据存入上下文失败", e);
        }

        // The configured limit is checked against the matched row count, before anything is
        // executed.
        ApiServiceDataUtil.checkBillCount(pkIds.size());
        // Elapsed time covers only executeOperate and is returned in ApiServiceData.
        long start = System.currentTimeMillis();
        OperationResult operationResult = OperationServiceHelper.executeOperate(this.getRealOp(param.getOperationNumber()), dt.getName(), pkIds.toArray(), this.createOption(param));
        long end = System.currentTimeMillis();
        // Re-reads bill numbers after the operation because it may have changed them; ids that are
        // no longer found use pkBillnoMap.
        DynamicObjectCollection returnFields = QueryServiceHelper.query(param.getFormId(), selectFields, new QFilter[]{new QFilter("id", "in", pkIds)});
        BaseFilterResult result = new BaseFilterResult();
        result.setSuccessCount(operationResult.getSuccessPkIds().size());
        // Failures are counted as matched minus succeeded, e.g. 10 matched and 7 successes give 3
        // failures.
        result.setFailCount(pkIds.size() - operationResult.getSuccessPkIds().size());
        result.setFilter(Arrays.toString(filters));
        result.setTotalCount(pkIds.size());
        List<BaseFilterItemData> resultsData = new ArrayList<>(pkIds.size());
        result.setResult(resultsData);
        // Groups distinct error messages by the string form of each pk. Entries with no message or
        // no pk are dropped, so the lookup at the item level uses pkId.toString().
        Map<String, Set<String>> map = operationResult.getAllErrorInfo().stream().filter((it) -> {
            return StringUtil.isNotEmpty(it.getMessage()) && it.getPkValue() != null;
        }).collect(Collectors.groupingBy((it) -> {
            return it.getPkValue().toString();
        }, Collectors.mapping(OperateInfo::getMessage, Collectors.toSet())));
        Iterator pkIdIterator = pkIds.iterator();

        while (pkIdIterator.hasNext()) {
            Object pkId = pkIdIterator.next();
            if (StringUtil.isNotEmpty(operationResult.getMessage())) {
                result.setMessage(operationResult.getMessage());
            }

            BaseFilterItemData data = new BaseFilterItemData();
            data.setId(pkId.toString());
            if (dbBillnoExist) {
                // A linear scan of returnFields for each id, matched by equals on the raw id
                // value.
                Optional<DynamicObject> first = returnFields.stream().filter((obj) -> {
                    return obj.get("id").equals(pkId);
                }).findFirst();
                if (first.isPresent()) {
                    String sBillNo = first.get().getString(dt.getBillNo());
                    data.setNumber(sBillNo);
                } else {
                    Object billno = pkBillnoMap.get(pkId);
                    data.setNumber(billno == null ? "" : String.valueOf(billno));
                }
            }

            Optional<Object> first = operationResult.getSuccessPkIds().stream().filter((i) -> {
                return i.equals(pkId);
            }).findFirst();
            // Only ids missing from the success list pick up error and validation entries whose pk
            // value equals this id.
            if (first == Optional.empty()) {
                List<IOperateInfo> errorInfo = operationResult.getAllErrorOrValidateInfo().stream().filter((ev) -> {
                    return pkId.equals(ev.getPkValue());
                }).collect(Collectors.toList());
                Iterator errorIterator = errorInfo.iterator();

                while (errorIterator.hasNext()) {
                    IOperateInfo iOperateInfo = (IOperateInfo) errorIterator.next();
                    data.getErrors().add(iOperateInfo.getMessage());
                }
            }

            // billStatus is true exactly when the id appears among the successful pk ids.
            data.setBillStatus(first != Optional.empty());
            Set<String> set = map.get(pkId.toString());
            if (CollectionUtil.isNotEmpty(set)) {
                data.getErrors().addAll(set);
            }

            resultsData.add(data);
        }

        // Used only when the operation gave no overall message: the distinct error texts become
        // the result message.
        Set<String> errorInfoSet = operationResult.getAllErrorInfo().stream().map(OperateInfo::getMessage).filter(StringUtil::isNotEmpty).collect(Collectors.toSet());
        if (CollectionUtil.isNotEmpty(errorInfoSet) && StringUtil.isEmpty(operationResult.getMessage())) {
            result.setMessage(errorInfoSet.toString());
        }

        // Full success returns the operation's own success flag. Any shortfall returns a
        // Data_Invalid status with the first item error as its message.
        return pkIds.size() == operationResult.getSuccessPkIds().size() ? ApiServiceData.of(operationResult.isSuccess(), ServiceApiContext.getResponse(result), end - start) : ApiServiceData.ofFalse(ApiErrorCode.Data_Invalid.getStatusCode(), result.fetchFirstErrorMessage(), ServiceApiContext.getResponse(result), end - start);
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }

    public String getOperationNumber() {
        return this.operationNumber;
    }

    /**
     * Request options are applied first, then the body's "optionvariables" map, which overwrites
     * keys with the same name. ignorewarn and ignoreinteraction are forced to true last, so
     * callers cannot turn them off.
     */
    protected OperateOption createOption(P param) {
        OperateOption option = OperateOption.create();
        Map<String, String> optionsMap = param.getOptionsMap();
        Iterator entryIterator = optionsMap.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) entryIterator.next();
            option.setVariableValue(entry.getKey(), entry.getValue());
        }
        // Assumes the request data is a Map; only a Map-valued "optionvariables" entry is applied.
        Object optionvariables = ((Map<?,?>)param.getRequest().getData()).get("optionvariables");
        if (null != optionvariables && optionvariables instanceof Map) {
            Map<String, Object> optionVariables = (Map<String, Object>)optionvariables;
            if (optionVariables != null) {
                entryIterator = optionVariables.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    // A boolean or number value, as JSON gives it, is passed on as its text.
                    Map.Entry<String, Object> entry = (Map.Entry)entryIterator.next();
                    option.setVariableValue(entry.getKey(), Objects.toString(entry.getValue(), null));

                }
            }
        }

        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        return option;
    }

    public String getRealOp(String op) {
        String opNum = this.getOperationNumber();
        // 通用操作时使用请求中传入的操作编码
        return "$_COMMON_OP".equals(opNum) ? op : opNum;
    }

    /**
     * The default passes the parsed filter through unchanged; returning null makes doExecute
     * reject the request.
     */
    protected QFilter getFilter(P param, QFilter originFilter) {
        return originFilter;
    }

    /**
     * True only when the entity declares a bill number property and that property has a non-empty
     * alias; this decides whether bill numbers are queried.
     */
    public static boolean isDbBillnoExist(BillEntityType dt) {
        String billNo = dt.getBillNo();
        if (StringUtil.isNotEmpty(billNo)) {
            String alias = dt.getProperty(billNo).getAlias();
            return StringUtil.isNotEmpty(alias);
        } else {
            return false;
        }
    }

}
