/*
 * Serializable response bean that echoes the state of a custom API after a create or edit,
 * together with an outcome flag and a message. Every field except success is a reference type and
 * stays null until set. success is a primitive boolean, so a new instance reports failure until
 * something sets it to true. The accessors only read and write fields, and the four entry lists
 * are kept by reference without copying.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description: 自定义API新增/编辑响应模型
 * <p>
 * success = true 表示操作成功，message 为提示信息。
 * </p>
 */
@ApiModel
public class CustomApiResultModel implements Serializable {

    /**
     * A fixed serialization version, so instances written and read with this class definition stay
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "API主键Id", example = "1234567890")
    private Long apiId;

    @ApiParam(value = "API编码", example = "openapi_demo_001")
    private String number;

    @ApiParam(value = "API名称", example = "我的自定义API")
    private String name;

    @ApiParam(value = "API请求地址", example = "/openapi_unittest/myMethod")
    private String urlformat;

    @ApiParam(value = "类名", example = "kd.bos.openapi.service.custom.demo.CustomDemoController")
    private String classname;

    @ApiParam(value = "方法名", example = "myMethod")
    private String methodname;

    /**
     * A one-letter code held as a String. Nothing limits the value to the documented A to D, so an
     * unexpected letter, or null, passes through.
     */
    @ApiParam(value = "API状态：A=内测, B=维护, C=发布, D=禁用", example = "A")
    private String status;

    /**
     * Held as the String "0" or "1", not as an Integer or Boolean, so callers compare text rather
     * than numbers.
     */
    @ApiParam(value = "使用状态：0=禁用, 1=可用", example = "1")
    private String enable;

    @ApiParam(value = "所属自定义分类编码", example = "open_api")
    private String customSortNumber;

    /**
     * A primitive, so it can never be null. Its default of false means an instance left unset
     * looks like a failed operation.
     */
    @ApiParam(value = "操作是否成功", example = "true")
    private boolean success;

    /**
     * Free text that goes along with success. It is not required and may be null even when success
     * is true.
     */
    @ApiParam(value = "提示信息", example = "保存成功")
    private String message;

    /**
     * The lists hold the same entry model types as the request, so entries from a request can be
     * placed here without conversion. Each list stays null if never set.
     */
    @ApiParam("请求头部列表")
    private List<ApiHeaderEntryModel> headerEntries;

    @ApiParam("请求体参数列表")
    private List<ApiBodyEntryModel> bodyEntries;

    @ApiParam("返回参数列表")
    private List<ApiRespEntryModel> respEntries;

    @ApiParam("错误码列表")
    private List<ApiErrorCodeEntryModel> errorCodeEntries;

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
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

    public String getUrlformat() {
        return urlformat;
    }

    public void setUrlformat(String urlformat) {
        this.urlformat = urlformat;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getCustomSortNumber() {
        return customSortNumber;
    }

    public void setCustomSortNumber(String customSortNumber) {
        this.customSortNumber = customSortNumber;
    }

    /**
     * The "is" prefix follows the bean rule for primitive booleans, so the property is exposed as
     * "success".
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<ApiHeaderEntryModel> getHeaderEntries() {
        return headerEntries;
    }

    public void setHeaderEntries(List<ApiHeaderEntryModel> headerEntries) {
        this.headerEntries = headerEntries;
    }

    public List<ApiBodyEntryModel> getBodyEntries() {
        return bodyEntries;
    }

    public void setBodyEntries(List<ApiBodyEntryModel> bodyEntries) {
        this.bodyEntries = bodyEntries;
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
