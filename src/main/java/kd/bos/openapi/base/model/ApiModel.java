/*
 * Mutable holder of one API's settings, filled field by field by OpenApiDataUtil.toApiModel and
 * then kept in its cache. A cached instance is handed to every call of the same account and
 * address until the record changes, so a setter called on it alters what later calls see. Apart
 * from getFormId, each getter returns its own field unchanged.
 */
package kd.bos.openapi.base.model;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.base.script.OpenApiScript;

/**
 * 一个已发布API的配置，由API记录按调用地址生成并缓存
 */
public class ApiModel {

    /**
     * String form of the record's primary key. OpenApiDataUtil parses it with Long.valueOf when it
     * checks the cache, so it must stay numeric.
     */
    private String apiId;
    private String url;
    /**
     * Both app fields stay null when the record has no app.
     */
    private String appId;
    private String appRealId;
    private String bizObject;
    private String operation;
    private String serviceType;
    /**
     * Codes are kept as stored in the record; no enum is resolved here.
     */
    private String httpMethod;
    private String className;
    private String methodName;
    /**
     * ApiDefType.getApiDefType maps "2" and "3" and gives null for any other code.
     */
    private String apiDefType;
    /**
     * Class names in record order; the same name can appear twice.
     */
    private List<String> apiPlugin;
    /**
     * Maps each plugin class name to its Type from the record, which may be null; the entries with
     * Type 4 are the ones ApiPluginValidator skips.
     */
    private Map<String, Integer> pluginOriginTypeMap;
    /**
     * Kept as raw text; nothing here parses it.
     */
    private String saveParam;
    /**
     * Null when the record's script field is empty.
     */
    private OpenApiScript apiScript;
    /**
     * The three flags default to false and come from the record's boolean fields.
     */
    private boolean orgAuthorFilter;
    private boolean serializeDefaultValue;
    private boolean desensitize;
    /**
     * Stored as the record's raw text, not as a boolean.
     */
    private String supportsMultipleTimeZone;
    /**
     * The three lists are built fresh on each load and hold one element per entry row, possibly
     * none. They are not copied on get or set.
     */
    private List<ApiRequestModel> requestList;
    private List<ApiResponseModel> responseList;
    private List<ApiFilterModel> filterList;

    /**
     * @return API记录的id
     */
    public String getApiId() {
        return apiId;
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    /**
     * @return 调用地址，如 /v2/open/openapi/test2/getCustomTest
     */
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return 所属应用的编码
     */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @return 所属应用的id
     */
    public String getAppRealId() {
        return appRealId;
    }

    public void setAppRealId(String appRealId) {
        this.appRealId = appRealId;
    }

    /**
     * @return API操作的业务对象
     */
    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    /**
     * @return API操作的业务对象，同 getBizObject
     */
    public String getFormId() {
        return bizObject;
    }

    /**
     * @return API执行的操作
     */
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * @return 服务类型：0 实体服务，2 自定义服务，3 脚本服务
     */
    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * @return HttpMethod的编码
     */
    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    /**
     * @return 自定义服务的控制器类
     */
    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * @return 自定义服务的方法
     */
    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    /**
     * @return ApiDefType的编码
     */
    public String getApiDefType() {
        return apiDefType;
    }

    public void setApiDefType(String apiDefType) {
        this.apiDefType = apiDefType;
    }

    /**
     * @return 启用的插件类名，按配置顺序
     */
    public List<String> getApiPlugin() {
        return apiPlugin;
    }

    public void setApiPlugin(List<String> apiPlugin) {
        this.apiPlugin = apiPlugin;
    }

    /**
     * @return 插件类名与插件来源类型
     */
    public Map<String, Integer> getPluginOriginTypeMap() {
        return pluginOriginTypeMap;
    }

    public void setPluginOriginTypeMap(Map<String, Integer> pluginOriginTypeMap) {
        this.pluginOriginTypeMap = pluginOriginTypeMap;
    }

    /**
     * @return 保存参数（JSON）
     */
    public String getSaveParam() {
        return saveParam;
    }

    public void setSaveParam(String saveParam) {
        this.saveParam = saveParam;
    }

    /**
     * @return 脚本服务的脚本
     */
    public OpenApiScript getApiScript() {
        return apiScript;
    }

    public void setApiScript(OpenApiScript apiScript) {
        this.apiScript = apiScript;
    }

    /**
     * @return 是否按组织与数据权限过滤
     */
    public boolean isOrgAuthorFilter() {
        return orgAuthorFilter;
    }

    public void setOrgAuthorFilter(boolean orgAuthorFilter) {
        this.orgAuthorFilter = orgAuthorFilter;
    }

    /**
     * @return 是否返回字段的默认值
     */
    public boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }

    /**
     * @return 是否脱敏
     */
    public boolean isDesensitize() {
        return desensitize;
    }

    public void setDesensitize(boolean desensitize) {
        this.desensitize = desensitize;
    }

    /**
     * @return 多时区设置
     */
    public String getSupportsMultipleTimeZone() {
        return supportsMultipleTimeZone;
    }

    public void setSupportsMultipleTimeZone(String supportsMultipleTimeZone) {
        this.supportsMultipleTimeZone = supportsMultipleTimeZone;
    }

    /**
     * @return 请求参数
     */
    public List<ApiRequestModel> getRequestList() {
        return requestList;
    }

    public void setRequestList(List<ApiRequestModel> requestList) {
        this.requestList = requestList;
    }

    /**
     * @return 响应参数
     */
    public List<ApiResponseModel> getResponseList() {
        return responseList;
    }

    public void setResponseList(List<ApiResponseModel> responseList) {
        this.responseList = responseList;
    }

    /**
     * @return 过滤条件
     */
    public List<ApiFilterModel> getFilterList() {
        return filterList;
    }

    public void setFilterList(List<ApiFilterModel> filterList) {
        this.filterList = filterList;
    }
}
