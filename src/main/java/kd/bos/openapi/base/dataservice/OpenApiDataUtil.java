/*
 * Turns an enabled API record, found by its call address, into an ApiModel and keeps it per
 * account and address in a process-wide map. getApiModelFromCache checks a cached model against
 * the record's current modify time. On a miss or a mismatch it calls loadApi, which throws when no
 * enabled record matches, and then toApiModel, which copies header fields, plugins, script and the
 * three entry lists. enabledPlugins parses the plugin JSON and is also used by ApiPluginValidator.
 */
package kd.bos.openapi.base.dataservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.base.model.ApiFilterModel;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.base.model.BaseApiParamModel;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * API记录的读取：按调用地址（API记录的urlformat，如 /v2/open/openapi/test2/getCustomTest）找到可用的API记录，
 * 生成其ApiModel并缓存。
 * 缓存按记录的修改时间校验，记录修改或删除后重新读取。
 */
public class OpenApiDataUtil {

    private static final String ENTITY_API = "openapi_apilist";

    /**
     * The key is the account id followed directly by the address. The value pairs the record's
     * modify time at load with the built model, so a hit can be checked without rebuilding.
     */
    private static final Map<String, Pair<Object, ApiModel>> CACHE = new ConcurrentHashMap<>();

    /**
     * 按调用地址获取API配置
     * @param url 调用地址，如 /v2/open/openapi/test2/getCustomTest
     * @return API配置
     */
    public static ApiModel getApiModelFromCache(String url) {
        // The account id prefix keeps the same address apart in each account.
        String key = RequestContext.get().getAccountId() + url;
        Pair<Object, ApiModel> cached = CACHE.get(key);
        if (cached != null) {
            // Even a hit costs one query, which reads only modifytime for the cached record id, so
            // that id must parse as a Long.
            DynamicObject row = QueryServiceHelper.queryOne(ENTITY_API, "modifytime",
                    new QFilter("id", "=", Long.valueOf(cached.getValue().getApiId())).toArray());
            // A deleted record gives null and an edited one a different time; either case falls
            // through to a full reload, which overwrites the stale entry.
            if (row != null && Objects.equals(row.get("modifytime"), cached.getKey())) {
                return cached.getValue();
            }
        }
        DynamicObject api = loadApi(url);
        ApiModel model = toApiModel(api, url);
        // Two threads that miss at once both load and build; the later put wins, and both read the
        // same record.
        CACHE.put(key, new Pair<>(api.get("modifytime"), model));
        return model;
    }

    private static DynamicObject loadApi(String url) {
        QFilter filter = new QFilter("urlformat", "=", url).and(new QFilter("enable", "=", "1"));
        DynamicObject[] apis = BusinessDataServiceHelper.load(ENTITY_API, "id", filter.toArray());
        // When several records have this address and are enabled, the first in the returned array
        // is used.
        if (apis.length > 0) {
            return apis[0];
        }
        // Reaching here means no record matched; the address is passed as the message argument, so
        // the message names it.
        throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("API %s 不存在或未启用。", "OpenApiDataUtil_0", "bos-open-service"), url);
    }

    private static ApiModel toApiModel(DynamicObject api, String url) {
        ApiModel model = new ApiModel();
        model.setApiId(String.valueOf(api.getPkValue()));
        model.setUrl(url);
        // Without an app, appId and appRealId stay null.
        DynamicObject app = api.getDynamicObject("appid");
        if (app != null) {
            model.setAppId(app.getString("number"));
            model.setAppRealId(String.valueOf(app.getPkValue()));
        }
        model.setBizObject(api.getString("bizobject"));
        model.setOperation(api.getString("operation"));
        model.setServiceType(api.getString("apiservicetype"));
        model.setHttpMethod(api.getString("httpmethod"));
        model.setClassName(api.getString("classname"));
        model.setMethodName(api.getString("methodname"));
        model.setApiDefType(api.getString("apideftype"));
        List<String> plugins = new ArrayList<>();
        Map<String, Integer> pluginOriginTypeMap = new HashMap<>();
        // The class name keys the type map, so a class listed twice appears twice in the plugin
        // list but keeps only its last Type.
        for (JSONObject plugin : enabledPlugins(api)) {
            plugins.add(plugin.getString("ClassName"));
            pluginOriginTypeMap.put(plugin.getString("ClassName"), plugin.getInteger("Type"));
        }
        model.setApiPlugin(plugins);
        model.setPluginOriginTypeMap(pluginOriginTypeMap);
        model.setSaveParam(api.getString("saveparam"));
        // An empty script leaves apiScript null, so callers must check it before calling eval.
        if (StringUtil.isNotEmpty(api.getString("script"))) {
            model.setApiScript(new OpenApiScript(api.getString("script")));
        }
        model.setOrgAuthorFilter(api.getBoolean("orgauthorfilter"));
        model.setSerializeDefaultValue(api.getBoolean("serializedefaultvalue"));
        model.setDesensitize(api.getBoolean("desensitize"));
        model.setSupportsMultipleTimeZone(api.getString("supportsmultipletimezone"));

        List<ApiRequestModel> requestList = new ArrayList<>();
        for (DynamicObject row : api.getDynamicObjectCollection("bodyentryentity")) {
            // An empty prefix reads paramname, propname and paramtype; the response loop passes
            // "resp" and so reads respparamname and the like.
            ApiRequestModel request = setParam(new ApiRequestModel(), row, "", "body_level");
            request.setMulValue(row.getBoolean("is_req_mul_value"));
            // Only the text "1" marks a required parameter; any other value, including null, gives
            // false.
            request.setMust("1".equals(row.getString("must")));
            request.setKey(row.getBoolean("iskey"));
            // An empty default becomes null, so a blank default is treated as no default rather
            // than as an empty string.
            request.setParamDefaultValue(StringUtil.isEmpty(row.getString("defaultvalue")) ? null : row.getString("defaultvalue"));
            requestList.add(request);
        }
        model.setRequestList(requestList);
        List<ApiResponseModel> responseList = new ArrayList<>();
        for (DynamicObject row : api.getDynamicObjectCollection("respentryentity")) {
            ApiResponseModel response = setParam(new ApiResponseModel(), row, "resp", "resp_level");
            response.setMulValue(row.getBoolean("is_resp_mul_value"));
            response.setTransTag(row.getString("resptranstag"));
            responseList.add(response);
        }
        model.setResponseList(responseList);
        List<ApiFilterModel> filterList = new ArrayList<>();
        for (DynamicObject row : api.getDynamicObjectCollection("filterentity")) {
            ApiFilterModel filter = new ApiFilterModel();
            filter.setLeftBracket(row.getString("leftbracket"));
            filter.setEntityNumber(row.getString("entitynumber"));
            filter.setFieldName(row.getString("fieldname"));
            filter.setCompareType(row.getString("comparetype"));
            // An empty constant is stored as null rather than as an empty string.
            filter.setConstantValue(StringUtil.isEmpty(row.getString("constantvalue")) ? null : row.getString("constantvalue"));
            filter.setFilterValue(row.getString("filtervalue"));
            filter.setRightBracket(row.getString("rightbracket"));
            filter.setLogic(row.getString("logic"));
            filterList.add(filter);
        }
        model.setFilterList(filterList);
        return model;
    }

    /**
     * @param api API记录
     * @return 插件字段中启用的插件（ClassName、Type），按其顺序
     */
    static List<JSONObject> enabledPlugins(DynamicObject api) {
        // Returns an empty list when the plugin field is empty. Only entries whose Enabled is
        // Boolean true are kept, so a missing or false Enabled drops the entry.
        List<JSONObject> enabled = new ArrayList<>();
        if (StringUtil.isNotEmpty(api.getString("plugin"))) {
            for (JSONObject plugin : JSON.parseArray(api.getString("plugin"), JSONObject.class)) {
                if (Boolean.TRUE.equals(plugin.getBoolean("Enabled"))) {
                    enabled.add(plugin);
                }
            }
        }
        return enabled;
    }

    /**
     * Returns the same instance, typed as its subclass, so callers can go on with the request or
     * response setters. levelField is body_level or resp_level, depending on the entry.
     */
    private static <T extends BaseApiParamModel> T setParam(T param, DynamicObject row, String prefix, String levelField) {
        param.setId(DataUtil.l(row.getPkValue()));
        param.setPid(row.getLong("pid"));
        param.setLevel(DataUtil.i(row.getString(levelField)));
        param.setParamName(row.getString(prefix + "paramname"));
        param.setPropName(row.getString(prefix + "propname"));
        param.setParamType(row.getString(prefix + "paramtype"));
        return param;
    }
}
