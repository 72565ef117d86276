/*
 * Serializable request bean that carries the data for creating or editing a custom API: how to
 * find an existing record (apiId or urlformat), routing and display fields, behaviour flags, and
 * four child entry lists. The scalar fields use boxed types (Long, Integer, Boolean), so a field
 * left unset reads as null and stays distinct from 0 or false. The accessors read and write the
 * fields directly and do no validation. The lists are stored and returned by reference, so a
 * caller that edits a list it got back also changes this model.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description: 自定义API新增/编辑请求模型
 * <p>
 * apiId 与 urlformat 二选一，apiId 优先。
 * </p>
 */
@ApiModel
public class CustomApiCrudModel implements Serializable {

    /**
     * Java serialization compares this value on deserialization, so changing it makes bytes
     * written with the old value unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both apiId and urlformat can hold values, or both can be null, because nothing here enforces
     * the rule that exactly one is used or that apiId wins. Code that reads them must decide which
     * one to use.
     */
    @ApiParam(value = "API主键Id（与urlformat二选一，优先使用apiId）", example = "1234567890")
    private Long apiId;

    @ApiParam(value = "API请求地址（与apiId二选一），如：/openapi_unittest/myMethod", example = "/openapi_unittest/myMethod")
    private String urlformat;

    /**
     * A plain String with no length or uniqueness check, so the "required on create" rule in the
     * annotation is not enforced by this class.
     */
    @ApiParam(value = "API编码（fnumber），全局唯一，新增时必填", example = "openapi_demo_001")
    private String number;

    @ApiParam(value = "API名称（fname）", example = "我的自定义API")
    private String name;

    @ApiParam(value = "所属应用编码（fappid.number）", example = "open")
    private String appNumber;

    /**
     * Any Integer is accepted, not only the documented 0 and 1. A null here means "not supplied"
     * and must not be read as 0 (GET).
     */
    @ApiParam(value = "请求方式：0=GET, 1=POST（fhttpmethod），默认1", example = "1")
    private Integer httpmethod;

    /**
     * The documented codes are 0, 1 and 2, but the type does not restrict the value. The stated
     * default of 2 is not set in this class, so an unset field stays null.
     */
    @ApiParam(value = "API服务类型：0=操作服务, 1=AI服务, 2=自定义服务（fapiservicetype），默认2", example = "2")
    private Integer apiservicetype;

    @ApiParam(value = "类名（fclassname），Java插件完整类名，新增时必填", example = "kd.bos.openapi.service.custom.demo.CustomDemoController")
    private String classname;

    @ApiParam(value = "方法名（fmethodname），新增时必填", example = "myMethod")
    private String methodname;

    /**
     * An unset field stays null even though the annotation names a default of 0.
     */
    @ApiParam(value = "插件类型：0=默认, 1=微服务（fplugintype），默认0", example = "0")
    private Integer plugintype;

    /**
     * The documented values are 1 and 2, not decimal version numbers. Any other Integer, or null,
     * passes through unchanged.
     */
    @ApiParam(value = "版本：1=1.0, 2=2.0（fversion），默认2", example = "2")
    private Integer version;

    /**
     * The name reads like a boolean, but this is an Integer code (0 or 1), so treat it as a
     * number.
     */
    @ApiParam(value = "接口类型：0=同步, 1=异步（fisasync），默认0", example = "0")
    private Integer isasync;

    /**
     * The spelling "discription" matches the getter and setter names. Renaming the field would
     * change the bean property name that callers bind to.
     */
    @ApiParam(value = "详细描述（fdiscription）", example = "这是一个演示用的自定义API")
    private String discription;

    @ApiParam(value = "适用版本号（fcosmicver），API依赖的最低苍穹版本", example = "5.0.014")
    private String cosmicver;

    @ApiParam(value = "开发商标识（fisvid）", example = "kingdee")
    private String isvid;

    /**
     * All four flags are boxed Booleans so that "not sent" (null) can be told apart from false.
     * Auto-unboxing one of them into a primitive boolean while it is null throws
     * NullPointerException.
     */
    @ApiParam(value = "第三方应用授权（fis_only_thirdapp_auth），默认true", example = "true")
    private Boolean isonlythirdappauth;

    @ApiParam(value = "匿名访问（fallowguest），默认false", example = "false")
    private Boolean allowguest;

    @ApiParam(value = "出参仅返回Data域（fisoutparawithoutstatus），默认false", example = "false")
    private Boolean isoutparawithoutstatus;

    @ApiParam(value = "防止重复请求（fcheck_repeat_req），默认false", example = "false")
    private Boolean checkRepeatReq;

    @ApiParam(value = "所属自定义分类编码（fcustomsort.number，对应 openapi_custom_sort 实体）", example = "open_api")
    private String customSortNumber;

    /**
     * These list fields are null until set. Per the annotation, a list that is passed replaces all
     * existing rows, so null and an empty list are different inputs that callers must not merge.
     */
    @ApiParam(value = "请求头部列表（headerentryentity），覆盖写入（传入则全量替换）")
    private List<ApiHeaderEntryModel> headerEntries;

    @ApiParam(value = "请求体参数列表（bodyentryentity），覆盖写入（传入则全量替换）")
    private List<ApiBodyEntryModel> bodyEntries;

    /**
     * Only a type name is held here. If it is left null, the Object fallback in the annotation is
     * not applied by this class.
     */
    @ApiParam(value = "返回参数 data 层的类型名称（对应 CustomApiResult<T> 中的 T），不传默认为 Object", example = "CustomApiResultModel")
    private String respDataType;

    @ApiParam(value = "返回参数列表（respentryentity），覆盖写入（传入则全量替换）")
    private List<ApiRespEntryModel> respEntries;

    @ApiParam(value = "错误码列表（errorcodeentity），覆盖写入（传入则全量替换）")
    private List<ApiErrorCodeEntryModel> errorCodeEntries;

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public String getUrlformat() {
        return urlformat;
    }

    public void setUrlformat(String urlformat) {
        this.urlformat = urlformat;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }

    public Integer getHttpmethod() {
        return httpmethod;
    }

    public void setHttpmethod(Integer httpmethod) {
        this.httpmethod = httpmethod;
    }

    public Integer getApiservicetype() {
        return apiservicetype;
    }

    public void setApiservicetype(Integer apiservicetype) {
        this.apiservicetype = apiservicetype;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public String getMethodname() {
        return methodname;
    }

    public void setMethodname(String methodname) {
        this.methodname = methodname;
    }

    public Integer getPlugintype() {
        return plugintype;
    }

    public void setPlugintype(Integer plugintype) {
        this.plugintype = plugintype;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public Integer getIsasync() {
        return isasync;
    }

    public void setIsasync(Integer isasync) {
        this.isasync = isasync;
    }

    public String getDiscription() {
        return discription;
    }

    public void setDiscription(String discription) {
        this.discription = discription;
    }

    public String getCosmicver() {
        return cosmicver;
    }

    public void setCosmicver(String cosmicver) {
        this.cosmicver = cosmicver;
    }

    public String getIsvid() {
        return isvid;
    }

    public void setIsvid(String isvid) {
        this.isvid = isvid;
    }

    public Boolean getIsonlythirdappauth() {
        return isonlythirdappauth;
    }

    public void setIsonlythirdappauth(Boolean isonlythirdappauth) {
        this.isonlythirdappauth = isonlythirdappauth;
    }

    public Boolean getAllowguest() {
        return allowguest;
    }

    public void setAllowguest(Boolean allowguest) {
        this.allowguest = allowguest;
    }

    public Boolean getIsoutparawithoutstatus() {
        return isoutparawithoutstatus;
    }

    public void setIsoutparawithoutstatus(Boolean isoutparawithoutstatus) {
        this.isoutparawithoutstatus = isoutparawithoutstatus;
    }

    public Boolean getCheckRepeatReq() {
        return checkRepeatReq;
    }

    public void setCheckRepeatReq(Boolean checkRepeatReq) {
        this.checkRepeatReq = checkRepeatReq;
    }

    public String getCustomSortNumber() {
        return customSortNumber;
    }

    public void setCustomSortNumber(String customSortNumber) {
        this.customSortNumber = customSortNumber;
    }

    public List<ApiHeaderEntryModel> getHeaderEntries() {
        return headerEntries;
    }

    /**
     * The caller's list is kept as is, not copied, so later changes the caller makes to that list
     * show through this model.
     */
    public void setHeaderEntries(List<ApiHeaderEntryModel> headerEntries) {
        this.headerEntries = headerEntries;
    }

    public List<ApiBodyEntryModel> getBodyEntries() {
        return bodyEntries;
    }

    public void setBodyEntries(List<ApiBodyEntryModel> bodyEntries) {
        this.bodyEntries = bodyEntries;
    }

    public String getRespDataType() {
        return respDataType;
    }

    public void setRespDataType(String respDataType) {
        this.respDataType = respDataType;
    }

    public List<ApiRespEntryModel> getRespEntries() {
        return respEntries;
    }

    public void setRespEntries(List<ApiRespEntryModel> respEntries) {
        this.respEntries = respEntries;
    }

    public List<ApiErrorCodeEntryModel> getErrorCodeEntries() {
        return errorCodeEntries;
    }

    public void setErrorCodeEntries(List<ApiErrorCodeEntryModel> errorCodeEntries) {
        this.errorCodeEntries = errorCodeEntries;
    }

}
