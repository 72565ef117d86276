/*
 * Runs an OpenAPI call inside the current process. invokeOpenApi looks up the cached ApiModel for
 * the URL, copies its identity and flags into a ServiceApiData, and wraps that with the body and
 * headers in one OpenApiRequest. A switch on the service type, or on the operation for entity
 * services, builds the matching parameter through init, adds the body fields that type needs and
 * runs the service. The resulting ApiServiceData is then unpacked into an OpenApiResult.
 */
package kd.bos.openapi.common.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.CustomApiService;
import kd.bos.openapi.api.DeleteApiService;
import kd.bos.openapi.api.QueryApiService;
import kd.bos.openapi.api.SaveApiService;
import kd.bos.openapi.api.ScriptApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.api.params.ApiCustomParam;
import kd.bos.openapi.api.params.ApiDeleteParam;
import kd.bos.openapi.api.params.ApiParam;
import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.params.ApiScriptParam;
import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.BaseApiParamModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.service.statusconvert.StatusConvertApiServiceImpl;
import kd.bos.service.ServiceFactory;

/**
 * 在当前进程中按调用地址调用API
 */
public class OpenApiSdkUtil {

    /**
     * 按调用地址找到API记录，生成对应的调用参数并执行其服务
     * @param url 调用地址，如 /v2/open/openapi/test2/getStringTest
     * @param data 请求数据
     * @param header 请求头
     * @return OpenApiResult：状态、错误码、错误信息与返回数据，及API设置的HTTP状态与响应头
     */
    public static Object invokeOpenApi(String url, Map<String, Object> data, Map<String, String> header) {
        // Looked up by the full call URL, e.g. /v2/open/openapi/test2/getStringTest.
        ApiModel api = OpenApiDataUtil.getApiModelFromCache(url);
        ServiceApiData serviceApiData = new ServiceApiData();
        serviceApiData.setUrl(url);
        serviceApiData.setApiId(api.getApiId());
        serviceApiData.setAppId(api.getAppId());
        serviceApiData.setAppRealId(api.getAppRealId());
        serviceApiData.setBizObject(api.getBizObject());
        serviceApiData.setApiOperationType(api.getOperation());
        serviceApiData.setDesensitize(api.isDesensitize());
        serviceApiData.setSupportsMultipleTimeZone(api.getSupportsMultipleTimeZone());
        // One request object is shared by every branch through init.
        OpenApiRequest<Map<String, Object>> request = new OpenApiRequest<>(data, header, url, serviceApiData);
        ApiServiceData<?> serviceData;
        // An entity service runs its form operation; the other service types run their own service.
        String kind = "0".equals(api.getServiceType()) ? api.getOperation() : api.getServiceType();
        // String.valueOf turns a null kind into "null", which reaches the default branch and its
        // error instead of failing in the switch.
        switch (String.valueOf(kind)) {
            case "2":
                ApiCustomParam customParam = init(new ApiCustomParam(), api, request);
                customParam.setClassName(api.getClassName());
                customParam.setMethodName(api.getMethodName());
                // A shallow copy of the body as the method's arguments; nested values are still
                // shared with the body.
                customParam.setMethodParam(new HashMap<>(data));
                customParam.setHttpMethod(api.getHttpMethod());
                customParam.setApiDefTypeCode(api.getApiDefType());
                serviceData = ServiceFactory.getService(CustomApiService.class).executeService(customParam);
                break;
            case "3":
                // A script API needs only the shared fields that init sets.
                serviceData = ServiceFactory.getService(ScriptApiService.class).executeService(init(new ApiScriptParam(), api, request));
                break;
            case "query":
                // The page comes from the body; the fields to load are the response parameters' properties.
                ApiQueyParam queryParam = init(new ApiQueyParam(), api, request);
                // No pageNo means page 1; pageSize has no default here and goes straight through
                // DataUtil.i.
                queryParam.setPageNo(data.get("pageNo") == null ? 1 : DataUtil.i(data.get("pageNo")));
                queryParam.setPageSize(DataUtil.i(data.get("pageSize")));
                // Keeps response order and drops duplicates and empty names; e.g. number, name,
                // number, "" gives [number, name].
                Set<String> select = api.getResponseList().stream().map(BaseApiParamModel::getPropName)
                        .filter(StringUtil::isNotEmpty).collect(Collectors.toCollection(LinkedHashSet::new));
                queryParam.setSelectSet(select);
                // Both setters receive the same set instance.
                queryParam.setQuerySelect(select);
                serviceData = ServiceFactory.getService(QueryApiService.class).executeService(queryParam);
                break;
            case "save":
                // 请求体：data 为单据列表，options 为自定义参数
                ApiSaveParam<ApiSavePlugin> saveParam = init(new ApiSaveParam<>(), api, request);
                // Unchecked cast: data must be a list of maps when present.
                saveParam.setDataList((List<Map<String, Object>>) data.get("data"));
                ((Map<String, Object>) data.getOrDefault("options", new HashMap<>())).forEach((k, v) -> saveParam.getOptionsMap().put(k, String.valueOf(v)));
                // The whole body, options included, is also passed as JSON text.
                saveParam.setInputParam(JSON.toJSONString(data));
                serviceData = ServiceFactory.getService(SaveApiService.class).executeService(saveParam);
                break;
            case "delete":
                // The operation's options are the body's optionvariables.
                ApiDeleteParam deleteParam = init(new ApiDeleteParam(), api, request);
                deleteParam.setOperationNumber(api.getOperation());
                Map<String, String> options = new HashMap<>();
                // An absent or non-map optionvariables leaves the options empty.
                if (data.get("optionvariables") instanceof Map) {
                    ((Map<?, ?>) data.get("optionvariables")).forEach((k, v) -> options.put(String.valueOf(k), String.valueOf(v)));
                }
                deleteParam.setOptionsMap(options);
                serviceData = ServiceFactory.getService(DeleteApiService.class).executeService(deleteParam);
                break;
            case "submit":
            case "audit":
            case "unaudit":
            case "$_COMMON_OP":
                // The service holds its operation, so each call gets its own; the common operation runs
                // the one the body names under "operation".
                BaseFilterParam<ApiPlugin> filterParam = init(new BaseFilterParam<>(), api, request);
                filterParam.setOperationNumber(DataUtil.s(data.get("operation")));
                StatusConvertApiServiceImpl<BaseFilterParam<ApiPlugin>, BaseFilterResult> statusService = new StatusConvertApiServiceImpl<>() { };
                // The API's own operation goes to the service, apart from the body's operation set
                // on the parameter.
                statusService.setOperationNumber(api.getOperation());
                serviceData = statusService.executeService(filterParam);
                break;
            default:
                // Any other kind, including "null", is rejected as a bad request with the kind in
                // the message.
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                        ResManager.loadKDString("不支持的API服务类型：%s", "OpenApiSdkUtil_0", "bos-open-service"), kind);
        }
        OpenApiResult result = new OpenApiResult();
        result.setStatus(serviceData.isStatus());
        result.setErrorCode(serviceData.getErrorCode());
        result.setMessage(serviceData.getMessage());
        // With no response, data stays null.
        result.setData(serviceData.getResponse() == null ? null : serviceData.getResponse().getData());
        result.setResponse(serviceData.getResponse());
        return result;
    }

    /**
     * Sets the fields every parameter type shares, the request, form id, plugins and their origin
     * types, and returns the same object so each branch can keep using it.
     */
    private static <P extends ApiParam<Map<String, Object>, ?>> P init(P param, ApiModel api, OpenApiRequest<Map<String, Object>> request) {
        param.setRequest(request);
        param.setFormId(api.getFormId());
        param.setPlugins(api.getApiPlugin());
        param.setPluginOriginTypeMap(api.getPluginOriginTypeMap());
        return param;
    }
}
