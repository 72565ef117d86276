/*
 * Runs a paged query in two steps: first a page of ids is loaded with the request's filter, sort
 * order and paging; then the full flat rows for those ids are queried. QueryServiceHelper returns
 * flat rows, one or more per id when entry fields are selected, so the rows are grouped by id.
 * Each group is then rebuilt into one loaded-style DynamicObject by walking the entity's
 * properties and letting a PropertyHandle copy each selected property. The system parameter
 * permandbdctrl decides, in every step, whether the permission and base-data-control variants of
 * the service calls are used.
 */
package kd.bos.openapi.service.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.ComparatorUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.handle.PropertyHandle;
import kd.bos.openapi.handle.PropertyHandleFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询API工具类
 *
 */
public class QueryApiUtil {
    private static final Log LOG = LogFactory.getLog(QueryApiUtil.class);

    /**
     * An empty id page returns an empty list at once; otherwise the second query is limited to "id
     * in ids" and still ANDed with the original filter.
     */
    public static List<DynamicObject> query(ApiQueyParam param, QFilter filter) {
        Set<Object> ids = getPageIds(param, filter);
        if (CollectionUtil.isEmpty(ids)) {
            return Collections.emptyList();
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        if(filter != null) {
            qFilter.and(filter);
        }
        // id is always added because the rows are grouped by it below.
        Set<String> newSelectSet = ComparatorUtil.getSelect(param.getQuerySelect());
        newSelectSet.add("id");
        LOG.info("api query fields："+ newSelectSet);

        final DynamicObjectCollection collection;
        if (isPermAndBdCtrl()) {
            // QueryApiLimitUtil.queryLimit supplies the top value passed into the query lambda.
            collection = QueryApiLimitUtil.queryLimit(top -> QueryServiceHelper.queryWithPermAndBdCtrl(param.getFormId(),
                    String.join(",", newSelectSet), new QFilter[]{qFilter}, param.getOrderBys(), top, param.getRequest().getServiceApiData().getAppId(),
                    QueryApiUtil.getCustomParam(param)));
        }else{
            collection = QueryApiLimitUtil.queryLimit(top -> QueryServiceHelper.query(param.getFormId(),
                    String.join(",", newSelectSet), new QFilter[]{qFilter}, param.getOrderBys(), top));
        }
        if (CollectionUtil.isEmpty(collection)) {
            return Collections.emptyList();
        }

        DynamicObjectType type = EntityMetadataCache.getDataEntityType(param.getFormId());

        // 按id分组，保持查询顺序
        final Map<Object, List<DynamicObject>> idMap = collection.stream().collect(
                Collectors.groupingBy(it -> it.get("id"), LinkedHashMap::new, Collectors.toList()));

        return queryObjListToLoadObjList(idMap.values(), type, newSelectSet, null);
    }

    /**
     * Loads only the id field for page pageNo - 1 with the request's sort order; a null filter is
     * passed as a null array. The ids are collected into a set, so their order is not kept.
     */
    public static Set<Object> getPageIds(ApiQueyParam param, QFilter filter) {
        DynamicObject[] objects;
        if (isPermAndBdCtrl()) {
            objects = BusinessDataServiceHelper.loadWithPermAndBdCtrl(param.getFormId(), "id",
                    filter == null ? null : new QFilter[]{filter}, param.getOrderBys(), param.getPageNo() - 1,
                    param.getPageSize(), param.getRequest().getServiceApiData().getAppId(),
                    QueryApiUtil.getCustomParam(param));
        } else {
            objects = BusinessDataServiceHelper.load(param.getFormId(), "id", filter == null ? null
                    : new QFilter[]{filter}, param.getOrderBys(), param.getPageNo() - 1, param.getPageSize());
        }

        if (CollectionUtil.isEmpty(objects)) {
            return Collections.emptySet();
        }
        return Arrays.stream(objects).map(it ->it.get("id")).collect(Collectors.toSet());
    }

    /**
     * Returns null for null input and an empty list for empty input; groups that produce no object
     * are skipped, so the result can be shorter than the input.
     */
    public static List<DynamicObject> queryObjListToLoadObjList(
            Collection<List<DynamicObject>> sourceList,
            DynamicObjectType targetType,
            Set<String> select,
            String fullParentPropName
    ) {
        if(sourceList == null){
            return null;
        }
        if (sourceList.isEmpty()) {
            return Collections.emptyList();
        }

        List<DynamicObject> targetList = new ArrayList<>(sourceList.size());

        for (List<DynamicObject> srcList : sourceList) {
            DynamicObject result = queryObjToLoadObj(srcList, targetType, select, fullParentPropName);
            if (result != null) {
                targetList.add(result);
            }
        }

        return targetList;
    }

    /**
     * Creates a new instance of targetType and fills it from the group; an empty group returns
     * null without creating anything.
     */
    public static DynamicObject queryObjToLoadObj(
            List<DynamicObject> sourceList,
            DynamicObjectType targetType,
            Set<String> select,
            String fullParentPropName
    ) {
        if (CollectionUtil.isEmpty(sourceList)) {
            return null;
        }

        DynamicObject target = (DynamicObject) targetType.createInstance();
        queryObjToLoadObj(sourceList, targetType, select, fullParentPropName, target);

        return target;
    }

    /**
     * Fills a new row appended to the given entry collection through addNew, so the result is
     * already attached to that collection; an empty group adds no row.
     */
    public static DynamicObject queryObjToLoadObj(
            List<DynamicObject> sourceList,
            DynamicObjectCollection entry,
            Set<String> select,
            String fullParentPropName
    ) {
        if (CollectionUtil.isEmpty(sourceList)) {
            return null;
        }

        DynamicObject target = entry.addNew();
        queryObjToLoadObj(sourceList, entry.getDynamicObjectType(), select, fullParentPropName, target);

        return target;
    }


    /**
     * Builds each property's full key from the parent path. For example parent "entry" and
     * property "qty" give "entry.qty", while a null, empty or "$" parent gives just "qty". Only
     * keys present in select are copied, and the handle receives the parent path unchanged.
     */
    private static void queryObjToLoadObj(
            List<DynamicObject> sourceList,
            DynamicObjectType targetType,
            Set<String> select,
            String fullParentPropName,
            DynamicObject target
    ) {
        for (IDataEntityProperty property : targetType.getProperties()) {
            // 跳过不参与查询的属性
            if (DynamicPropertyUtil.notIncludeProperty(property)) {
                continue;
            }

            // 判断属性是否包含在查询字段中
            String key;
            if(StringUtil.isEmpty(fullParentPropName) || "$".equals(fullParentPropName)){
                key = "";
            }else {
                key = fullParentPropName;
            }
            key = StringUtil.isEmpty(key) ? property.getName() : key + "." + property.getName();
            if (!select.contains(key)) {
                continue;
            }
            PropertyHandle propertyHandle = PropertyHandleFactory.createHandle(fullParentPropName, property, select);
            propertyHandle.copyValue(sourceList, target);
        }
    }

    /**
     * 系统参数 权限与基础资料管控
     */
    public static boolean isPermAndBdCtrl() {
        // Permission and base-data control are off unless the system parameter permandbdctrl is
        // "true".
        String value = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("permandbdctrl", "false");
        return "true".equals(value);
    }

    /**
     * Returns null when the request has no use-org ids; otherwise returns a one-entry map with the
     * ids under "bdCtrl_useOrgIds" as a new ArrayList.
     */
    public static Map<String,Object> getCustomParam(ApiQueyParam param) {
        if (CollectionUtil.isEmpty(param.getBosBdCtrlUseOrgIds())) {
            return null;
        }
        Map<String, Object> customParam = new HashMap<>(1);
        List<Long> ids = new ArrayList<>(param.getBosBdCtrlUseOrgIds());
        customParam.put("bdCtrl_useOrgIds", ids);
        return customParam;
    }
}
