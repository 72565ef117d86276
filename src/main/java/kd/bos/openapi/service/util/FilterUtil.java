/*
 * Builds the QFilter for an open-API query from the filter rows configured on the cached ApiModel
 * and the values in the request body, then ANDs in organization and data-permission filters.
 * getQFilters picks the data map, getSimpleFilterRow turns each configured row into a
 * SimpleFilterRow, and a platform FilterBuilder compiles them. Each row takes either a constant,
 * which may be an expression script evaluated against the request data, or a variable bound to a
 * request parameter. A value of "*" drops the row, and handleBracket moves its unmatched brackets
 * onto neighbouring rows so grouping stays balanced. The returned pair also reports whether any
 * kept row refers to an entry entity field.
 */
package kd.bos.openapi.service.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.api.params.ApiParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiFilterModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.BaseApiParamModel;
import kd.bos.openapi.base.script.OpenApiScriptUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiOperateTimeZoneEnum;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.KHashMap;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.query.QueryApiUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.SerializationUtils;

public class FilterUtil {

    private static final Log LOG = LogFactory.getLog(FilterUtil.class);

    /**
     * Resource module name passed to ResManager.loadKDString for every localized error message in
     * this class.
     */
    private static final String BOS_OPEN_SERVICE = "bos-open-service";

    /**
     * 解析过滤条件：key 为过滤条件是否含分录字段，value 为 QFilter
     *
     * @param url   api地址
     * @param apiParam api调用参数
     * @return 是否含分录字段及过滤条件
     */
    public static Pair<Boolean, QFilter> getQFilters(String url, ApiParam<Map<String, Object>, ? extends ApiPlugin> apiParam) {

        Map<String, Object> reqData = apiParam.getRequest().getData();

        // 开启多数据载体时，以最后一个数据体为准过滤
        String xmlMultiValue = OpenApiDataServiceFactory.getOpenApiDataService().getSysExtPara("xmlMultiValue", "false");

        Map<String, Object> data = null;
        // With the multi-value switch on, a list payload is filtered by its last element and an
        // empty list gives an empty map. Any other shape, including a missing data key, is
        // rejected with HTTP_NOT_ACCEPTABLE.
        if (xmlMultiValue.equalsIgnoreCase("true")) {
            Object dataObj = reqData.get("data");
            if (dataObj instanceof Map) {
                data = (Map<String, Object>) dataObj;
            } else if (dataObj instanceof List) {
                List<Map<String, Object>> dataList = (List<Map<String, Object>>) dataObj;
                data = CollectionUtil.isEmpty(dataList) ? new HashMap<>() : dataList.get(dataList.size() - 1);
            } else {
                throw new OpenApiException(ApiErrorCode.HTTP_NOT_ACCEPTABLE, "Unexpected data format fail");
            }
        } else {
            // With the switch off, the data entry is cast directly, so it must be a map or absent.
            data = (Map<String, Object>) reqData.get("data");
        }
        // An absent body becomes an empty map so later lookups never see null; rows bound to
        // variables then fall back to parameter defaults or fail.
        if (data == null) {
            data = Collections.emptyMap();
        }
        // The cached ApiModel supplies the form id, the request parameter definitions and the
        // configured filter rows used below.
        ApiModel apiModel = OpenApiDataUtil.getApiModelFromCache(url);

        Pair<Boolean, FilterBuilder> filterBuilderPair = initFilterBuilder(apiModel, data);
        FilterBuilder filterBuilder = filterBuilderPair.getValue();

        QFilter qFilter = null;
        if (filterBuilder != null) {
            qFilter = filterBuilder.getQFilter();
            // A QFilter without a property carries no condition, so it is treated as no filter;
            // getFilter may then return only the permission filter.
            if (qFilter == null || StringUtil.isEmpty(qFilter.getProperty())) {
                qFilter = null;
            }
        }

        // 追加组织及数据权限过滤
        qFilter = getFilter(apiParam, apiModel, qFilter);

        return new Pair<>(filterBuilderPair.getKey(), qFilter);
    }

    /**
     * Adds permission conditions only when QueryApiUtil.isPermAndBdCtrl() is false and the API has
     * org authorization filtering enabled; otherwise qFilter is returned unchanged. The org part
     * limits the entity's main org field to the current user's permitted orgs, and the
     * data-permission filter from getDataPermWithOrg is ANDed onto it or used alone.
     */
    private static QFilter getFilter(ApiParam<Map<String, Object>, ? extends ApiPlugin> apiParam, ApiModel apiModel, QFilter qFilter) {
        if (!QueryApiUtil.isPermAndBdCtrl() && apiModel.isOrgAuthorFilter()) {
            QFilter orgFilter = null;
            long userId = RequestContext.get().getCurrUserId();
            ServiceApiData serviceApiData = apiParam.getRequest().getServiceApiData();
            // Metadata here is looked up by the service's business object, not by the ApiModel
            // form id used for the field filter.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(serviceApiData.getBizObject());
            String mainOrg = dataEntityType.getMainOrg();
            if (StringUtil.isNotEmpty(mainOrg)) {
                HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, serviceApiData.getAppRealId(), serviceApiData.getBizObject(),
                        "47150e89000000ac");
                // No org restriction is added when the user has all-org permission; an empty
                // permitted set gives an empty in-list, which matches no row.
                if (!allPermOrgs.hasAllOrgPerm()) {
                    orgFilter = new QFilter(mainOrg, "in", allPermOrgs.getHasPermOrgs());
                }
            }
            QFilter dataPermFilter = PermissionServiceHelper.getDataPermWithOrg(userId, serviceApiData.getAppRealId(), serviceApiData.getBizObject());
            if (orgFilter != null) {
                if (dataPermFilter != null && StringUtil.isNotEmpty(dataPermFilter.getProperty())) {
                    orgFilter = orgFilter.and(dataPermFilter);
                }
            } else {
                // dataPermFilter may itself be null or have no property; the check below screens out both
                // cases.
                orgFilter = dataPermFilter;
            }

            if (orgFilter != null && StringUtil.isNotEmpty(orgFilter.getProperty())) {
                if (qFilter == null) {
                    qFilter = orgFilter;
                } else {
                    // Permission conditions go first and are joined with AND, so the request
                    // filter can only narrow the permitted rows.
                    qFilter = orgFilter.and(qFilter);
                }
            }
        }
        return qFilter;
    }

    /**
     * Compiles the rows against the form's entity type; buildFilter(true) runs before the builder
     * is returned, so the caller reads its QFilter directly.
     */
    private static Pair<Boolean, FilterBuilder> initFilterBuilder(ApiModel apiModel, Map<String, Object> data) {
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(apiModel.getFormId());

        Pair<Boolean, FilterCondition> filterCondition = getFilterCondition(apiModel, data);
        FilterBuilder filterBuilder = new FilterBuilder(dataType, filterCondition.getValue());
        filterBuilder.buildFilter(true);
        return new Pair<>(filterCondition.getKey(), filterBuilder);
    }

    /**
     * Wraps the row list in a FilterCondition and passes through the entry-field flag unchanged.
     */
    private static Pair<Boolean, FilterCondition> getFilterCondition(ApiModel apiModel, Map<String, Object> data) {
        FilterCondition filterCondition = new FilterCondition();
        Pair<Boolean, List<SimpleFilterRow>> simpleFilterRow = getSimpleFilterRow(apiModel, data);
        filterCondition.setFilterRow(simpleFilterRow.getValue());
        return new Pair<>(simpleFilterRow.getKey(), filterCondition);
    }

    /**
     * Converts configured rows in order, skipping those whose value resolves to null.
     * Collectors.toMap throws IllegalStateException if two request parameters share a prop name.
     * filterHasEntry turns true when a kept field's prefix before the first dot is a key of
     * getAllEntities(), e.g. "entryentity.qty" when "entryentity" is listed; a prefix that is not
     * an entity leaves it false.
     */
    private static Pair<Boolean, List<SimpleFilterRow>> getSimpleFilterRow(ApiModel apiModel, Map<String, Object> data) {
        // 获取变量参数
        Map<String, ApiRequestModel> varParamMap =
                apiModel.getRequestList().stream().collect(Collectors.toMap(BaseApiParamModel::getPropName, Function.identity()));
        MainEntityType type = EntityMetadataCache.getDataEntityType(apiModel.getFormId());
        Set<String> entityKeys = type.getAllEntities().keySet();

        boolean filterHasEntry = false;

        List<ApiFilterModel> filterList = apiModel.getFilterList();
        LinkedList<SimpleFilterRow> rows = new LinkedList<SimpleFilterRow>();
        // Opening brackets taken from skipped rows, carried down to the next kept row.
        String downLeftBracket = "";
        for (ApiFilterModel model : filterList) {
            List<FilterValue> value = getValue(model, data, varParamMap);
            if (value == null) {
                // 忽略的条件行，其括号需转移到相邻行上
                downLeftBracket = handleBracket(rows, model, downLeftBracket);
                continue;
            }
            String fieldName = model.getFieldName();
            if (!filterHasEntry && fieldName.contains(".")) {
                if (entityKeys.contains(fieldName.substring(0, fieldName.indexOf('.')))) {
                    filterHasEntry = true;
                }
            }
            SimpleFilterRow row = new SimpleFilterRow();
            row.setEntityNumber(model.getEntityNumber());
            // The row's own left brackets come first, then any carried from skipped rows above.
            row.setLeftBracket(model.getLeftBracket() + downLeftBracket);
            row.setFieldName(fieldName);
            row.setCompareType(model.getCompareType());
            // Multi-value lists are rejected for single-value comparisons before the row is added.
            checkValue(fieldName, model.getCompareType(), value);
            row.setValue(value);
            row.setRightBracket(model.getRightBracket());
            row.setLogic(model.getLogic());
            rows.add(row);
            // The carried brackets are now consumed by this row.
            downLeftBracket = "";
        }
        return new Pair<>(filterHasEntry, rows);
    }

    /**
     * Keeps bracket counts balanced for a skipped row, comparing only lengths. Equal counts cancel
     * and the carry is unchanged; extra openers join the carry; extra closers first cancel carried
     * openers, and any left are appended to the last kept row, or dropped if none exists. Example:
     * carry "(" and a skipped row with left "" and right "))" gives upRightBracket "))", which
     * cancels the "(" and leaves ")" appended to the previous row; the new carry is "".
     */
    private static String handleBracket(LinkedList<SimpleFilterRow> rows, ApiFilterModel model, String downLeftBracket) {
        String leftBracket = model.getLeftBracket();
        if (leftBracket == null) {
            leftBracket = "";
        }
        String rightBracket = model.getRightBracket();
        if (rightBracket == null) {
            rightBracket = "";
        }
        if (leftBracket.length() == rightBracket.length()) {
            return downLeftBracket;
        } else if (leftBracket.length() > rightBracket.length()) {
            return downLeftBracket + leftBracket.substring(0, leftBracket.length() - rightBracket.length());
        }

        String upRightBracket = rightBracket.substring(0, rightBracket.length() - leftBracket.length());
        if (downLeftBracket.length() == upRightBracket.length()) {
            return "";
        }
        if (downLeftBracket.length() > upRightBracket.length()) {
            return downLeftBracket.substring(0, downLeftBracket.length() - upRightBracket.length());
        }

        upRightBracket = upRightBracket.substring(0, upRightBracket.length() - downLeftBracket.length());

        if (rows.isEmpty()) {
            return "";
        }
        rows.getLast().setRightBracket(rows.getLast().getRightBracket() + upRightBracket);
        return "";
    }

    /**
     * Comparison ids that must not receive more than one value; checkValue rejects arrays for
     * them.
     */
    private static final List<String> COMPARE_TYPE_IDS = Arrays.asList(CompareTypeEnum.EQUAL.getId(), CompareTypeEnum.NOTEQUAL.getId(),
            CompareTypeEnum.LIKE.getId(), CompareTypeEnum.NOTLIKE.getId(), CompareTypeEnum.LEFTLIKE.getId(),
            CompareTypeEnum.RIGHTLIKE.getId(), CompareTypeEnum.GREATER.getId(), CompareTypeEnum.LESS.getId(),
            CompareTypeEnum.GREATEROREQUAL.getId(), CompareTypeEnum.LESSOREQUAL.getId());

    /**
     * Throws Data_Invalid naming the field when one of these comparisons gets two or more values;
     * an empty list and all other comparison types pass.
     */
    public static void checkValue(String fieldName, String type, List<FilterValue> value) {
        if (COMPARE_TYPE_IDS.contains(type) && value.size() > 1) {
            String message = ResManager.loadKDString("条件字段 %s 比较方式的值不能是数组。", "FilterUtil_0", BOS_OPEN_SERVICE);
            throw new OpenApiException(ApiErrorCode.Data_Invalid, message, fieldName);
        }
    }

    /**
     * A constant takes priority over a variable binding. Null means the row is ignored; otherwise
     * a value list, which is empty when neither a constant nor a variable is set.
     */
    private static List<FilterValue> getValue(ApiFilterModel filterModel, Map<String, Object> data, Map<String, ApiRequestModel> varParamMap) {
        List<FilterValue> list = new ArrayList<>(data.size());
        Object constantValue = filterModel.getConstantValue();
        if (constantValue != null) {
            return getConstantFilterValues(list, constantValue, data, filterModel);
        }
        return getVarFilterValues(filterModel, data, varParamMap, list);
    }

    private static List<FilterValue> getConstantFilterValues(List<FilterValue> list, Object constantValue, Map<String, Object> data,
                                                             ApiFilterModel filterModel) {
        // A constant of "*" drops the row.
        if (ignoneFilter(constantValue)) {
            return null;
        }
        // A collection constant gives one value per element, each kept as a String or converted
        // with DataUtil.s; elements are not checked for "*".
        if (constantValue instanceof Collection) {
            Collection<?> jsonArray = (Collection<?>) constantValue;
            for (Object o : jsonArray) {
                list.add(getFilterValue(o));
            }
        } else {
            // The script runs against a serialized deep copy of the request data, so changes it
            // makes do not reach the caller's map. Any failure, including a value that cannot be
            // serialized for the copy, is reported as a parse error naming the field and
            // expression.
            if (OpenApiScriptUtil.isExprScript(constantValue)) {
                String str = (String) constantValue;
                Object value = null;
                try {
                    value = OpenApiScriptUtil.handleExpr(str, SerializationUtils.clone(KHashMap.create().setAll(data)));
                } catch (Exception e) {
                    throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                            ResManager.loadKDString("条件字段【{0}】的比较常量【{1}】值解析失败。", "FilterUtil_5", BOS_OPEN_SERVICE),
                            filterModel.getFieldName(), str);
                }
                if (value == null) {
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                            ResManager.loadKDString("条件字段【{0}】的比较常量【{1}】解析值不能为空。", "FilterUtil_6", BOS_OPEN_SERVICE),
                            filterModel.getFieldName(), str);
                }
                if (value instanceof String && StringUtil.isEmpty((String) value)) {
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                            ResManager.loadKDString("条件字段【{0}】的比较常量【{1}】解析值不能为空。", "FilterUtil_6", BOS_OPEN_SERVICE),
                            filterModel.getFieldName(), str);
                }
                // A script result of "*" also drops the row.
                if (ignoneFilter(value)) {
                    return null;
                }
                // Date results become text: Date and LocalDateTime as yyyy-MM-dd HH:mm:ss,
                // LocalDate as yyyy-MM-dd.
                if (value instanceof Date) {
                    value = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", (Date) value);
                } else if (value instanceof LocalDateTime) {
                    value = ((LocalDateTime) value).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                } else if (value instanceof LocalDate) {
                    value = ((LocalDate) value).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                }
                // The result goes back through this method, so a collection result expands into
                // several values and a scalar gives one.
                return getConstantFilterValues(list, value, null, filterModel);
            }
            list.add(getFilterValue(constantValue));
        }
        return list;
    }

    /**
     * Strings are stored as they are; other values go through DataUtil.s.
     */
    private static FilterValue getFilterValue(Object value) {
        FilterValue filterValue = new FilterValue();
        filterValue.setValue(value instanceof String ? value : DataUtil.s(value));
        return filterValue;
    }

    /**
     * Maps the row's variable name to a request parameter definition, reads the request value
     * under that parameter's name and falls back to its default when the value is null or an empty
     * string. No variable means an empty list, not an ignored row. Errors are raised for an
     * unknown variable, a value still null after defaulting, and an empty string, collection or
     * array.
     */
    private static List<FilterValue> getVarFilterValues(ApiFilterModel filterModel, Map<String, Object> data, Map<String, ApiRequestModel> varParamMap,
                                                        List<FilterValue> list) {
        String filterValueVar = filterModel.getFilterValue();
        if (StringUtils.isEmpty(filterValueVar)) {
            return list;
        }
        ApiRequestModel model = varParamMap.get(filterValueVar);
        if (model == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("变量【%s】不存在。", "FilterUtil_1", BOS_OPEN_SERVICE),
                    filterValueVar);
        }
        Object objValue = data.get(model.getParamName());

        if (objValue == null || (objValue instanceof String && StringUtil.isEmpty((String) objValue))) {
            objValue = model.getParamDefaultValue();
        }

        if (objValue == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数【%s】的值不能为空。", "FilterUtil_2", BOS_OPEN_SERVICE),
                    model.getParamName());
        }

        if (ignoneFilter(objValue)) {
            return null;
        }
        // An empty default string reaches this branch and is rejected here.
        if (objValue instanceof String) {
            String strValue = (String) objValue;
            if (StringUtils.isEmpty(strValue)) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数【%s】的值不能为空。", "FilterUtil_2", BOS_OPEN_SERVICE),
                        model.getParamName());
            }
            list.add(getFilterValue(strValue, model));
        } else if (objValue instanceof Collection) {
            Collection<?> jsonArray = (Collection<?>) objValue;
            if (jsonArray.isEmpty()) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数【%s】的值不能为空。", "FilterUtil_2", BOS_OPEN_SERVICE),
                        model.getParamName());
            }
            for (Object o : jsonArray) {
                list.add(getFilterValue(o, model));
            }
        } else if (objValue instanceof Object[]) {
            Object[] array = (Object[]) objValue;
            if (array.length == 0) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数【%s】的值不能为空。", "FilterUtil_2", BOS_OPEN_SERVICE),
                        model.getParamName());
            }
            for (Object o : array) {
                list.add(getFilterValue(o, model));
            }
        } else {
            list.add(getFilterValue(objValue, model));
        }
        return list;
    }

    // 值为 "*" 时忽略该条件
    private static boolean ignoneFilter(Object objValue) {
        if ("*".equals(objValue)) {
            return true;
        }
        return false;
    }

    /**
     * Validates one request value by the parameter's DataType and stores it through DataUtil.s3.
     * For date-time parameters, when a request context exists and multiple time zones are enabled
     * by the API setting with the is_timezone system parameter, the value is converted by
     * DataUtil.validatorDate using the request's timezone header. Otherwise type.validator is
     * called and its result is not kept, so val stays the raw input.
     */
    private static FilterValue getFilterValue(Object value, ApiRequestModel model) {
        FilterValue filterValue = new FilterValue();
        Object val = value;
        try {
            DataType type = DataType.getByType(model.getParamType());
            if (type == DataType.DATE_TIME && null != ServiceApiContext.getRequest()) {
                String supportsMultipleTimeZoneByOperateApi = ServiceApiContext.getRequest().getServiceApiData().getSupportsMultipleTimeZone();
                String isTimeZoneBySys = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("is_timezone", "false");
                boolean supportsMultipleTimeZone = OpenApiOperateTimeZoneEnum.supportsMultipleTimeZone(supportsMultipleTimeZoneByOperateApi, isTimeZoneBySys);
                if (supportsMultipleTimeZone) {
                    String timezone = ServiceApiContext.getRequest().getRequestHeaders().get("timezone");
                    val = DataUtil.validatorDate(value, timezone);
                } else {
                    type.validator(value);
                }
            } else {
                type.validator(value);
            }
            switch (type) {
                case FLEX:
                case ENTRIES:
                    // Flexible and entry parameter types cannot act as filter values.
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("不支持参数类型： %s。", "FilterUtil_3", BOS_OPEN_SERVICE),
                            type.type());

                case ARRAY_DATE:
                case ARRAY_STRING:
                case ARRAY_INTEGER:
                case ARRAY_LONG:
                    // For array types a List value is reduced to its first element, and an empty
                    // list becomes null; e.g. [3, 5] yields 3.
                    if (val instanceof List) {
                        List<?> list = (List<?>) val;
                        if (CollectionUtil.isEmpty(list)) {
                            val = null;
                            break;
                        }
                        val = list.get(0);
                    }
                // Array cases fall through here; other types get no further conversion.
                default:

            }
        } catch (OpenApiException e) {
            // Rethrown as is so the unsupported-type message is not wrapped as a conversion
            // failure.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a validator rejecting the value, is reported as a
            // conversion error naming the parameter and its declared type.
            throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST,
                    String.format(ResManager.loadKDString("参数【%1$s】的类型为 %2$s，传入值转换失败。", "FilterUtil_4", BOS_OPEN_SERVICE),
                            model.getParamName(), model.getParamType()));
        }

        filterValue.setValue(DataUtil.s3(val));
        return filterValue;
    }

}
