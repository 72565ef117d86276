/*
 * Runs a query-type open API call and returns one page of rows. execute opens a
 * read/write-splitting context around the base-class flow, which calls doExecute. doExecute checks
 * view permission and builds the filter. It then lets each query plugin rewrite the filter and the
 * sort order, and loads the page through one of three paths: the log ORM, the two-step id-page
 * query in QueryApiUtil, or a direct business-data load. The rows are then serialized to maps,
 * desensitized in place, paired with a total count and recorded as beacon data in
 * ServiceApiContext. execute2 wraps execute and remaps the rows into the API's response model
 * unless the caller asked for key-identified objects.
 */
package kd.bos.openapi.service.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.splittingread.RW;
import kd.bos.db.splittingread.RWContext;
import kd.bos.db.splittingread.RWScenes;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LogBillEntityType;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.openapi.action.api.operation.ApiQuery;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.api.QueryApiService;
import kd.bos.openapi.api.model.ApiQueryOrderByModel;
import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.beacon.ApiBeaconReporter;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.handle.PropertyHandleUtil;
import kd.bos.openapi.service.AbstractApiService;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.util.FilterUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

/**
 * 查询类API实现
 */
public class QueryApiServiceImpl extends AbstractApiService<ApiQueyParam, ApiQueryResult> implements QueryApiService {
    private static final Log LOG = LogFactory.getLog(QueryApiServiceImpl.class);

    /**
     * Delegates to execute, then, only for property-identified results, maps each row through the
     * response list from ApiQuery.checkIsQueryId and writes the mapped list back over the original
     * rows.
     */
    @Override
    public ApiServiceData<ApiQueryResult> execute2(ApiQueyParam param) {
        ApiServiceData<ApiQueryResult> queryResult = execute(param);
        // 判断是否属性标识主键返回
        if (param.isDyObjResult()) {
            return queryResult;
        }
        List<ApiResponseModel> responseList = ApiQuery.checkIsQueryId(param);

        List<Map<String,Object>> mappingResult = DataMappingUtil.mappingResult(queryResult.getResponse().getData().getRows(), responseList);
        queryResult.getResponse().getData().setRows(mappingResult);

        return queryResult;
    }

    @Override
    public ApiServiceData<ApiQueryResult> execute(ApiQueyParam param) {
        // A context is created only when none is active, so nested calls reuse the outer one and
        // only the call that created it closes it.
        RW rw = DB.rw();
        RWContext context = rw.hasExist() ? null : rw.create(RWScenes.openapi, param.getFormId());
        // Holds the failure from the query so that an error thrown by close is attached to it as
        // suppressed instead of replacing it; without a failure, a close error propagates
        // normally.
        Throwable e = null;
        try {
            return super.execute(param);
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (context != null) {
                if (e != null) {
                    try {
                        context.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    context.close();
                }
            }
        }
    }

    @Override
    public ApiServiceData<ApiQueryResult> doExecute(ApiQueyParam param) {
        String url = param.getRequest().getServiceApiData().getUrl();
        ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);
        McConfigUtil.needWriteLogDetail();

        // 校验用户是否有查询权限
        if (apiModel.isOrgAuthorFilter() && !PermissionServiceHelper
                .hasViewPermission(RequestContext.get().getCurrUserId(), apiModel.getAppRealId(),
                        apiModel.getBizObject())) {
            // The view check runs only when the API model enables org author filtering; it uses
            // the current user, the model's real app id and its business object.
            throw new OpenApiException(ApiErrorCode.Data_NoAuth,
                    ResManager.loadKDString("无查询权限。", "ApiQuery_4", ResSystemType.ACTION.getType()));
        }
        // 判断是否有过滤程序
        Pair<Boolean, QFilter> qFilterPair = FilterUtil.getQFilters(url, param);
        QFilter originFilter = qFilterPair.getValue();
        // Plugins work on a copy, so any changes they make to it do not reach the QFilter still
        // held in qFilterPair.
        QFilter filter = originFilter != null ? originFilter.copy() : null;
        // Context handed to plugins through ApiQueryOrderByModel: read-only request data and
        // headers, plus an "orderBy" entry refreshed before each plugin runs.
        Map<String, Object> map = new HashMap<>(3);
        map.put("reqData", (param.getRequest().getData() != null ?
                Collections.unmodifiableMap(param.getRequest().getData()) : Collections.emptyMap()));
        map.put("reqHeaders", (param.getRequest().getRequestHeaders() != null ?
                Collections.unmodifiableMap(param.getRequest().getRequestHeaders()) : Collections.emptyMap()));
        // 支持自定义排序规则，默认按照id排序
        String orderBy = param.getOrderBys();
        List<ApiQueryPlugin> pluginList = getPlugin(param);
        // Plugins are chained: each gets the filter returned by the previous one and the order-by
        // it produced, so the last plugin's sort order is the one used.
        for (ApiQueryPlugin plugin : pluginList) {
            filter = plugin.getFilter(filter,
                    param.getRequest().getData() != null ? Collections.unmodifiableMap(param.getRequest().getData())
                            : Collections.emptyMap());
            map.put("orderBy", orderBy);
            ApiQueryOrderByModel model = new ApiQueryOrderByModel(Collections.unmodifiableMap(map));
            orderBy = plugin.getOrderBy(model);
        }
        // If neither the request nor any plugin gives a sort order, for example with no plugins
        // and no orderBys, the page is sorted by "id asc".
        if (StringUtil.isEmpty(orderBy)) {
            orderBy = "id asc";
        }
        // Written back because the load calls below and QueryApiUtil read the sort order from
        // param rather than from this local.
        param.setOrderBys(orderBy);
        // 转为数组再次查询
        QFilter[] filters = new QFilter[] {filter};
        Set<String> newSelectSet = ComparatorUtil.getSelect(param.getSelectSet());

        // 支持查询id返回的入参处理
        Map<String, String> requestHeaders = ServiceApiContext.getRequest().getRequestHeaders();
        if (requestHeaders != null && requestHeaders.size() > 0) {
            // Only the exact header value "true" adds id to the selected fields, so the key is
            // returned even when the caller did not select it.
            String queryId = requestHeaders.get("X-OpenApi-QueryId");
            if (StringUtil.isNotEmpty(queryId) && "true".equals(queryId)) {
                newSelectSet.add("id");
            }
        }
        ApiQueryResult result = new ApiQueryResult();
        // The filter text is returned only when the system parameter show_query_res_filter is
        // "true", which is also its default.
        result.setFilter(isShowQueryResFilter() ? Arrays.toString(filters) : "");

        // startTime and endTime bracket only the data load; serialization, desensitizing and the
        // count query fall outside the reported span.
        long startTime = System.currentTimeMillis(), endTime;
        // True when FilterUtil reports that the filter touches entry fields; that case, or the
        // quick_query system parameter being "true", selects the two-step id-page query.
        boolean filterHasEntry = qFilterPair.getKey();
        String appId = param.getRequest().getServiceApiData().getAppId();
        boolean isPermAndBdCtrl = QueryApiUtil.isPermAndBdCtrl();
        DynamicObject[] dynamicObjects;

        // 判断是否为日志实体，采用Logorm方式查询
        if (EntityMetadataCache.getDataEntityType(param.getFormId()) instanceof LogBillEntityType) {
            QFilter[] filtersLog = null;
            if (filter != null) {
                filtersLog = filters;
            }
            // Page numbers are 1-based in the request and 0-based here, so pageNo 1 loads page
            // index 0; the selected fields are passed as one comma-joined string.
            DynamicObjectCollection collection = LogORM.create().query(param.getFormId(), String.join(",", newSelectSet),
                    filtersLog, param.getPageNo() - 1, param.getPageSize());
            dynamicObjects = collection.toArray(new DynamicObject[collection.size()]);
        } else {
            String isQuickQuery = OpenApiDataServiceFactory.getOpenApiDataService()
                .getSysParameter("quick_query", "false");
            if (filterHasEntry || "true".equals(isQuickQuery)) {
                 // This path builds its field list from param.getQuerySelect() plus id, not from
                 // newSelectSet.
                 dynamicObjects = QueryApiUtil.query(param,filter).toArray(new DynamicObject[0]);
            } else {
                // Both direct loads run through QueryApiLimitUtil.loadLimit; the
                // permission-controlled variant also passes the app id and the optional use-org
                // ids from getCustomParam.
                if (isPermAndBdCtrl) {
                    dynamicObjects = QueryApiLimitUtil
                        .loadLimit(() -> BusinessDataServiceHelper
                            .loadWithPermAndBdCtrl(param.getFormId(), String.join(",", newSelectSet), filters,
                                param.getOrderBys(), param.getPageNo() - 1, param.getPageSize(), appId,
                                QueryApiUtil.getCustomParam(param)));
                } else {
                    dynamicObjects = QueryApiLimitUtil
                        .loadLimit(() -> BusinessDataServiceHelper.load(param.getFormId(), String.join(",", newSelectSet),
                            filters, param.getOrderBys(), param.getPageNo() - 1, param.getPageSize()));
                }
            }
        }
        endTime = System.currentTimeMillis();
        List<Map<String, Object>> rows;
        // 标识主键返回
        if (param.isDyObjResult()) {
            rows = DynamicObjectUtil.serializeToMap(dynamicObjects,
                    EntityMetadataCache.getSubDataEntityType(param.getFormId(), newSelectSet),
                    apiModel.isSerializeDefaultValue());
        } else {// 属性标识返回
            Map<String, Set<String>> prefixMap = getPrefixMap(newSelectSet);
            rows = PropertyHandleUtil.toMapListRoot(param.getFormId(), "$", dynamicObjects,
                    prefixMap);
        }
        // 脱敏改造
        desensitizeValue(rows, param.getFormId());
        // 返回空行为空list而非null
        if (rows == null) {
            rows = Collections.emptyList();
        }
        result.setRows(rows);
        try {
            int totalCount;
            // The count uses the same filters and the same permission mode as the page load,
            // counting "id" with entry-distinct handling, so the total describes the same result
            // set.
            if (isPermAndBdCtrl) {
                totalCount = QueryServiceHelper
                        .queryCountWithPermAndBdCtrl(this.getClass().getName(), param.getFormId(), "id", filters,
                                appId, QueryApiUtil.getCustomParam(param), WithEntityEntryDistinctable.get());
            } else {
                totalCount = ORM.create().count(this.getClass().getName(), param.getFormId(), "id", filters,
                        WithEntityEntryDistinctable.get());
            }
            result.setTotalCount(totalCount);
            // The page is last when it came back short or when it reaches the total; for example
            // pageNo 2 with pageSize 10 and a total of 20 gives 20 >= 20, so true.
            result.setLastPage(result.getRows().size() < param.getPageSize()
                    || param.getPageNo() * param.getPageSize() >= totalCount);
        } catch (Exception e) {
            result.setLastPage(result.getRows().size() < param.getPageSize());
            LOG.error("查询总数报错", new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR,
                    ApiErrorCode.HTTP_INTERNAL_ERROR.toString()));
        }
        result.setPageNo(param.getPageNo());
        result.setPageSize(param.getPageSize());
        setQueryBeaconInfo(rows, newSelectSet);
        return ApiServiceData.ofTrue(ServiceApiContext.getResponse(result), startTime, endTime);
    }

    /**
     * Stores entry-row, row and selected-column counts in the request context's ext data; any
     * error here is only logged, so reporting never breaks a query that already succeeded.
     */
    private void setQueryBeaconInfo(List<Map<String, Object>> rows, Set<String> newSelectSet) {
        try {
            int entryRowCount = ApiBeaconReporter.computeEntryRowCount(rows);
            ServiceApiContext.getContext().putExtData("entryRowCount", entryRowCount);
            ServiceApiContext.getContext().putExtData("rowCount", rows.size());
            ServiceApiContext.getContext().putExtData("columnCount", newSelectSet.size());
        } catch (Exception e) {
            LOG.warn("查询结果埋点数据存入上下文失败", e);
        }
    }

    /**
     * 脱敏改造
     */
    private void desensitizeValue(List<Map<String, Object>> rows, String formId) {
        // Nothing is done for empty rows or when the API is not marked for desensitization.
        // Otherwise each value is passed to the privacy center under a dotted field path and
        // replaced in place through setValue.
        if (CollectionUtil.isEmpty(rows)) {
            return;
        }

        // 判断是否需要脱敏
        if (!ServiceApiContext.getRequest().getServiceApiData().isDesensitize()) {
            return;
        }

        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> entry : row.entrySet()) {
                // 脱敏字段名
                String fieldName = entry.getKey();
                Object value = entry.getValue();

                Object desensitizeValue = null;
                // An object value, such as a base-data reference, is desensitized one level deep,
                // with each property named "field.property".
                if (value instanceof Map) {
                    // 对象类型字段脱敏
                    for (Map.Entry<String, Object> valueEntry : ((Map<String, Object>) value).entrySet()) {
                        Object valueEntryValue = valueEntry.getValue();
                        // 字段名格式："字段名.属性名"
                        String valueEntryFieldName = fieldName + '.' + valueEntry.getKey();
                        Object valueEntryDesensitizeValue = PrivacyCenterServiceHelper
                            .getDesensitizeValue(formId, valueEntryFieldName, Lang.get().toString(), "api", null,
                                    valueEntryValue);
                        valueEntry.setValue(valueEntryDesensitizeValue);
                    }
                } else if (value instanceof List) {

                    // A list value is treated as entry rows. Each row's values may be an object
                    // (one level deeper), a list of sub-entry rows, or a plain value, giving paths
                    // such as "entry.qty" or "entry.material.name".
                    for (Map<String, Object> objectMap : (List<Map<String, Object>>) value) {
                        for (Map.Entry<String, Object> objectEntry : objectMap.entrySet()) {
                            Object objectEntryValue = objectEntry.getValue();
                            String objectEntryFieldName = fieldName + '.' + objectEntry.getKey();
                            if (objectEntryValue instanceof Map) {
                                for (Map.Entry<String, Object> valueObjectEntry : ((Map<String, Object>) objectEntryValue)
                                    .entrySet()) {
                                    String valueEntryFieldName = objectEntryFieldName + '.' + valueObjectEntry.getKey();
                                    Object valueEntryDesensitizeValue = PrivacyCenterServiceHelper
                                        .getDesensitizeValue(formId, valueEntryFieldName, Lang.get().toString(), "api",
                                                null, valueObjectEntry.getValue());
                                    valueObjectEntry.setValue(valueEntryDesensitizeValue);
                                }

                            } else if (objectEntryValue instanceof List) {
                                // Sub-entry rows go one level further; an object inside a
                                // sub-entry row yields a path such as
                                // "entry.subentry.material.name", and values nested deeper are
                                // handed over whole under their parent path.
                                for (Map<String, Object> objectEntryValueMap : (List<Map<String, Object>>) objectEntryValue) {
                                    for (Map.Entry<String, Object> objectEntryValueMapEntry : objectEntryValueMap
                                        .entrySet()) {
                                        Object objectEntryValueMapEntryValue = objectEntryValueMapEntry.getValue();
                                        String objectEntryValueMapEntryFieldName =
                                            objectEntryFieldName + '.' + objectEntryValueMapEntry.getKey();
                                        if (objectEntryValueMapEntryValue instanceof Map) {
                                            for (Map.Entry<String, Object> valueObjectEntry : ((Map<String, Object>) objectEntryValueMapEntryValue)
                                                .entrySet()) {
                                                String valueEntryFieldName = objectEntryValueMapEntryFieldName + '.'
                                                        + valueObjectEntry.getKey();
                                                Object valueEntryDesensitizeValue = PrivacyCenterServiceHelper
                                                    .getDesensitizeValue(formId, valueEntryFieldName,
                                                            Lang.get().toString(), "api", null,
                                                        valueObjectEntry.getValue());
                                                valueObjectEntry.setValue(valueEntryDesensitizeValue);
                                            }
                                        } else {
                                            Object valueEntryDesensitizeValue = PrivacyCenterServiceHelper
                                                    .getDesensitizeValue(formId, objectEntryValueMapEntryFieldName,
                                                            Lang.get().toString(), "api", null,
                                                        objectEntryValueMapEntryValue);
                                            objectEntryValueMapEntry.setValue(valueEntryDesensitizeValue);
                                        }
                                    }
                                }
                            } else {
                                Object valueEntryDesensitizeValue = PrivacyCenterServiceHelper
                                        .getDesensitizeValue(formId, objectEntryFieldName, Lang.get().toString(), "api",
                                                null, objectEntryValue);
                                objectEntry.setValue(valueEntryDesensitizeValue);
                            }

                        }
                    }
                } else {
                    // 单据头字段脱敏
                    desensitizeValue = PrivacyCenterServiceHelper.getDesensitizeValue(formId, fieldName,
                        Lang.get().toString(), "api", null, value);
                    entry.setValue(desensitizeValue);
                }
            }
        }
    }

    /**
     * Groups the selected fields by parent path, keeping each field's last segment. For example
     * {"name","entry.qty","entry.material.number"} gives "$"→{name}, "entry"→{qty} and
     * "entry.material"→{number}, with top-level fields under "$". The linked map and sets keep the
     * order set by the comparator sort.
     */
    private Map<String, Set<String>> getPrefixMap(Set<String> newSelectSet) {
        return newSelectSet.stream().sorted(ComparatorUtil.getStringComparator()).collect(Collectors.groupingBy(it -> {
            int endIndex = it.lastIndexOf('.');
            if (endIndex != -1) {
                return it.substring(0, endIndex);
            }
            return "$";
        }, LinkedHashMap::new, Collectors.mapping(it -> {
            int indexOf = it.lastIndexOf('.');
            if (indexOf != -1) {
                return it.substring(indexOf + 1);
            } else {
                return it;
            }
        }, Collectors.toCollection(LinkedHashSet::new))));
    }

    /**
     * 是否在查询结果中返回过滤条件
     */
    private static boolean isShowQueryResFilter() {
        String value = OpenApiDataServiceFactory.getOpenApiDataService()
                .getSysParameter("show_query_res_filter", "true");
        return "true".equals(value);
    }


}
