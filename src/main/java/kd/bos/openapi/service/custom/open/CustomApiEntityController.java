/*
 * Serves POST endpoints under /openapi/customapi that read, create, update and delete records of
 * the openapi_customapi entity, each answering with a CustomApiResult that wraps a
 * CustomApiResultModel. Get, update and delete first demand an apiId or urlformat, then load the
 * record with the main fields and four entry collections named in PROPS; create starts from a new
 * empty object instead. Create and update both pass through fillFields and then
 * saveAndBuildResult, which runs the platform save operation and reloads the record to build the
 * reply. Each endpoint catches any exception and turns it into a failure result with its own error
 * code.
 */
package kd.bos.openapi.service.custom.open;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.custom.open.model.CustomApiCrudModel;
import kd.bos.openapi.service.custom.open.model.CustomApiResultModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApiController(value = "open", desc = "开放平台API")
@ApiMapping("/openapi/customapi")
public class CustomApiEntityController implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(CustomApiEntityController.class);

    /**
     * Main-record fields to load; appid.number and customsort.number pull the number of the
     * referenced objects so the reply can show the custom sort number without a second query.
     */
    private static final String MAIN_PROPS =
            "number,name,urlformat,classname,methodname,status,enable,httpmethod,apiservicetype,plugintype,version,isasync,"
                    + "discription,cosmicver,isvid,isonlythirdappauth,allowguest,isoutparawithoutstatus,check_repeat_req,appid,appid.number,modifytime,apideftype,id,customsort.number";

    private static final String HEADER_PROPS =
            "headerentryentity,headerentryentity.headername,headerentryentity.headerdefaultvalue,headerentryentity.headerdes,headerentryentity.headervalue";

    private static final String BODY_PROPS =
            "bodyentryentity,bodyentryentity.paramname,bodyentryentity.paramtype,bodyentryentity.is_req_mul_value,"
                    + "bodyentryentity.must,bodyentryentity.bodyparamdes,bodyentryentity.example,bodyentryentity.body_level,"
                    + "bodyentryentity.ispathvariable,bodyentryentity.body_data_model,bodyentryentity.id,bodyentryentity.pid";

    private static final String RESP_PROPS =
            "respentryentity,respentryentity.respparamname,respentryentity.respparamtype,respentryentity.is_resp_mul_value,"
                    + "respentryentity.respdes,respentryentity.respexample,respentryentity.resp_level,respentryentity.resp_data_model,"
                    + "respentryentity.id,respentryentity.pid";

    private static final String ERRORCODE_PROPS =
            "errorcodeentity,errorcodeentity.errorcode,errorcodeentity.errorcodedesc";

    /**
     * The single comma-joined field list passed to every load of openapi_customapi in this class,
     * so a field read in buildResultModel or by the entry readers should be listed in one of the
     * parts above for the loaded object to carry it.
     */
    private static final String PROPS = MAIN_PROPS + "," + HEADER_PROPS + "," + BODY_PROPS + "," + RESP_PROPS + ","
            + ERRORCODE_PROPS;

    @ApiPostMapping(value = "getCustomApi", desc = "查询自定义API信息（apiId与urlformat二选一），返回请求头、请求体、返回参数、错误码分录")
    public CustomApiResult<@ApiResponseBody("自定义API信息") CustomApiResultModel> getCustomApi(
            @Valid @NotNull @ApiRequestBody(value = "查询参数", required = true) CustomApiCrudModel model) {
        try {
            // checkLocatorParam returns null when the request can locate a record, and a ready
            // failure result otherwise.
            CustomApiResult<CustomApiResultModel> paramError = checkLocatorParam(model);
            if (paramError != null) {
                return paramError;
            }

            DynamicObject api = loadApiByModel(model);
            if (api == null) {
                return apiNotFound();
            }

            CustomApiResultModel result = buildResultModel(api);
            // buildResultModel never sets the success flag, so each caller sets it itself.
            result.setSuccess(true);
            return CustomApiResult.success(result);
        } catch (Exception e) {
            // The exception text is logged with the stack trace and also placed into the %1$s slot
            // of the localized message returned to the caller.
            logger.error("查询自定义API信息异常: " + e.getMessage(), e);
            return CustomApiResult.fail("QUERY_ERROR",
                    ResManager.loadKDString("查询自定义API信息异常：%1$s", "CustomApiEntityController_0", "bos-open-service",
                            new Object[] { e.getMessage() }));
        }
    }

    @ApiPostMapping(value = "createCustomApi", desc = "新增自定义API（number/name/urlformat/classname/methodname/appNumber必填），"
            + "支持同时传入四个分录")
    public CustomApiResult<@ApiResponseBody("新增结果") CustomApiResultModel> createCustomApi(
            @Valid @NotNull @ApiRequestBody(value = "新增参数", required = true) CustomApiCrudModel model) {
        try {
            // Only five text fields are checked here, and only the first missing one is reported.
            CustomApiResult<CustomApiResultModel> paramError = checkCreateParam(model);
            if (paramError != null) {
                return paramError;
            }

            // The new object is filled in place; fillMainFields treats an id of 0 as a new record
            // and applies its defaults.
            DynamicObject api = BusinessDataServiceHelper.newDynamicObject("openapi_customapi");

            fillFields(api, model);

            // The error template is built with the literal "{0}" as its argument, so %1$s becomes
            // "{0}", which saveAndBuildResult later replaces with the operation's error text.
            return saveAndBuildResult(api,
                    ResManager.loadKDString("自定义API新增成功", "CustomApiEntityController_6", "bos-open-service"),
                    "CREATE_ERROR",
                    ResManager.loadKDString("新增自定义API异常：%1$s", "CustomApiEntityController_7", "bos-open-service",
                            new Object[] { "{0}" }));
        } catch (Exception e) {
            logger.error("新增自定义API异常: " + e.getMessage(), e);
            return CustomApiResult.fail("CREATE_ERROR",
                    ResManager.loadKDString("新增自定义API异常：%1$s", "CustomApiEntityController_7", "bos-open-service",
                            new Object[] { e.getMessage() }));
        }
    }

    @ApiPostMapping(value = "updateCustomApi", desc = "更新自定义API信息（apiId与urlformat二选一），分录传入则全量替换，不传则不操作")
    public CustomApiResult<@ApiResponseBody("更新结果") CustomApiResultModel> updateCustomApi(
            @Valid @NotNull @ApiRequestBody(value = "更新参数", required = true) CustomApiCrudModel model) {
        try {
            CustomApiResult<CustomApiResultModel> paramError = checkLocatorParam(model);
            if (paramError != null) {
                return paramError;
            }

            DynamicObject api = loadApiByModel(model);
            if (api == null) {
                return apiNotFound();
            }

            // Main fields left blank or null in the request keep their stored values, since
            // fillMainFields only writes what is given or what a new record needs.
            fillFields(api, model);

            return saveAndBuildResult(api,
                    ResManager.loadKDString("自定义API更新成功", "CustomApiEntityController_8", "bos-open-service"),
                    "UPDATE_ERROR",
                    ResManager.loadKDString("更新自定义API异常：%1$s", "CustomApiEntityController_9", "bos-open-service",
                            new Object[] { "{0}" }));
        } catch (Exception e) {
            logger.error("更新自定义API异常: " + e.getMessage(), e);
            return CustomApiResult.fail("UPDATE_ERROR",
                    ResManager.loadKDString("更新自定义API异常：%1$s", "CustomApiEntityController_9", "bos-open-service",
                            new Object[] { e.getMessage() }));
        }
    }

    @ApiPostMapping(value = "deleteCustomApi", desc = "删除自定义API（apiId与urlformat二选一）")
    public CustomApiResult<@ApiResponseBody("删除结果") CustomApiResultModel> deleteCustomApi(
            @Valid @NotNull @ApiRequestBody(value = "删除参数", required = true) CustomApiCrudModel model) {
        try {
            CustomApiResult<CustomApiResultModel> paramError = checkLocatorParam(model);
            if (paramError != null) {
                return paramError;
            }

            DynamicObject api = loadApiByModel(model);
            if (api == null) {
                return apiNotFound();
            }

            // The same ishasright variable that the save path sets is passed to the delete
            // operation.
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", "openapi_customapi",
                    new DynamicObject[] { api }, option);

            // A failed delete is reported with the joined validation messages rather than thrown,
            // so the catch block only handles unexpected exceptions.
            if (!deleteResult.isSuccess()) {
                String errMsg = buildOperationErrorMsg(deleteResult);
                return CustomApiResult.fail("DELETE_ERROR",
                        ResManager.loadKDString("删除自定义API失败：%1$s", "CustomApiEntityController_10",
                                "bos-open-service", new Object[] { errMsg }));
            }

            CustomApiResultModel result = new CustomApiResultModel();
            // The id comes from the object loaded before deletion; nothing is reloaded afterwards.
            result.setApiId((Long) api.getPkValue());
            result.setSuccess(true);
            result.setMessage(ResManager.loadKDString("自定义API删除成功", "CustomApiEntityController_11", "bos-open-service"));
            return CustomApiResult.success(result);
        } catch (Exception e) {
            logger.error("删除自定义API异常: " + e.getMessage(), e);
            return CustomApiResult.fail("DELETE_ERROR",
                    ResManager.loadKDString("删除自定义API异常：%1$s", "CustomApiEntityController_12", "bos-open-service",
                            new Object[] { e.getMessage() }));
        }
    }

    private CustomApiResult<CustomApiResultModel> checkLocatorParam(CustomApiCrudModel model) {
        // Fails only when both locators are missing or blank; when both are given, loadApiByModel
        // uses apiId and ignores urlformat.
        if (model.getApiId() == null && StringUtils.isBlank(model.getUrlformat())) {
            return CustomApiResult.fail("PARAM_MISSING",
                    ResManager.loadKDString("apiId与urlformat不能同时为空", "CustomApiEntityController_13", "bos-open-service"));
        }
        return null;
    }

    private CustomApiResult<CustomApiResultModel> checkCreateParam(CustomApiCrudModel model) {
        // Checks run in a fixed order and stop at the first gap, so a request missing both number
        // and name gets only the number message.
        if (StringUtils.isBlank(model.getNumber())) {
            return fail("PARAM_MISSING",
                    ResManager.loadKDString("number（API编码）不能为空", "CustomApiEntityController_1", "bos-open-service"));
        }
        if (StringUtils.isBlank(model.getName())) {
            return fail("PARAM_MISSING",
                    ResManager.loadKDString("name（API名称）不能为空", "CustomApiEntityController_2", "bos-open-service"));
        }
        if (StringUtils.isBlank(model.getUrlformat())) {
            return fail("PARAM_MISSING",
                    ResManager.loadKDString("urlformat（请求地址）不能为空", "CustomApiEntityController_3", "bos-open-service"));
        }
        if (StringUtils.isBlank(model.getClassname())) {
            return fail("PARAM_MISSING",
                    ResManager.loadKDString("classname（类名）不能为空", "CustomApiEntityController_4", "bos-open-service"));
        }
        if (StringUtils.isBlank(model.getMethodname())) {
            return fail("PARAM_MISSING",
                    ResManager.loadKDString("methodname（方法名）不能为空", "CustomApiEntityController_5", "bos-open-service"));
        }
        return null;
    }

    /**
     * Forwards to CustomApiResult.fail while fixing the generic type to CustomApiResultModel for
     * the check methods.
     */
    private static CustomApiResult<CustomApiResultModel> fail(String code, String msg) {
        return CustomApiResult.fail(code, msg);
    }

    private static CustomApiResult<CustomApiResultModel> apiNotFound() {
        return CustomApiResult.fail("API_NOT_FOUND",
                ResManager.loadKDString("未找到指定的自定义API记录", "CustomApiEntityController_14", "bos-open-service"));
    }

    /**
     * An apiId, when present, decides the lookup; otherwise urlformat is trimmed and matched
     * exactly, and when several records match only the first returned one is used, while no match
     * gives null for the caller to report as not found.
     */
    private DynamicObject loadApiByModel(CustomApiCrudModel model) {
        if (model.getApiId() != null) {
            return BusinessDataServiceHelper.loadSingle(model.getApiId(), "openapi_customapi", PROPS);
        }
        QFilter filter = new QFilter("urlformat", "=", model.getUrlformat().trim());
        DynamicObject[] results = BusinessDataServiceHelper.load("openapi_customapi", PROPS, new QFilter[] { filter });
        return (results != null && results.length > 0) ? results[0] : null;
    }

    /**
     * Main fields are written first, then the header, body, response and error-code entries; the
     * response entries also receive the request's respDataType.
     */
    private void fillFields(DynamicObject api, CustomApiCrudModel model) {
        fillMainFields(api, model);

        CustomApiEntryUtil.writeHeaderEntries(api, model.getHeaderEntries());
        CustomApiEntryUtil.writeBodyEntries(api, model.getBodyEntries());
        CustomApiEntryUtil.writeRespEntries(api, model.getRespEntries(), model.getRespDataType());
        CustomApiEntryUtil.writeErrorCodeEntries(api, model.getErrorCodeEntries());
    }

    /**
     * Text fields are copied only when non-blank and typed fields only when non-null, so a request
     * cannot clear a stored value by sending an empty string or null.
     */
    private void fillMainFields(DynamicObject api, CustomApiCrudModel model) {
        // Defaults fill a new record only; an update keeps the stored value of a field it leaves out.
        boolean isNew = api.getLong("id") == 0L;
        if (StringUtils.isNotBlank(model.getNumber())) {
            api.set("number", model.getNumber());
        }
        if (StringUtils.isNotBlank(model.getName())) {
            api.set("name", model.getName());
        }
        if (StringUtils.isNotBlank(model.getUrlformat())) {
            api.set("urlformat", model.getUrlformat());
        }
        if (StringUtils.isNotBlank(model.getClassname())) {
            api.set("classname", model.getClassname());
        }
        if (StringUtils.isNotBlank(model.getMethodname())) {
            api.set("methodname", model.getMethodname());
        }
        if (StringUtils.isNotBlank(model.getDiscription())) {
            api.set("discription", model.getDiscription());
        }
        // With no cosmicver given, a new record takes the platform version from getCosmicVer, for
        // example 5.0.1 when the platform reports 5.0.1.2.
        if (StringUtils.isNotBlank(model.getCosmicver())) {
            api.set("cosmicver", model.getCosmicver());
        } else if (isNew) {
            api.set("cosmicver", getCosmicVer());

        }
        if (StringUtils.isNotBlank(model.getIsvid())) {
            api.set("isvid", model.getIsvid());
        } else if (isNew) {
            // The ISV id is taken from the current ISV info and written only when it is non-blank,
            // so a new record may end up with no isvid.
            String isvId = ISVServiceHelper.getISVInfo().getId();
            if (StringUtils.isNotBlank(isvId)) {
                api.set("isvid", isvId);
            }
        }

        // 只有在传入httpmethod时才更新
        if (model.getHttpmethod() != null) {
            // String.valueOf stores the given value as text; httpmethod gets no default, even for
            // a new record.
            api.set("httpmethod", String.valueOf(model.getHttpmethod()));
        }
        if (model.getApiservicetype() != null) {
            api.set("apiservicetype", String.valueOf(model.getApiservicetype()));
        } else if (isNew) {
            // New records default apiservicetype to "2"; updates without the field keep the stored
            // value.
            api.set("apiservicetype", "2");
        }
        // 状态、启用为空时设置默认值
        if (StringUtils.isBlank(api.getString("status"))) {
            // Status and enable are never read from the request; they are set only when the record
            // holds a blank value, so new records receive "A" and "1" while existing values stay
            // untouched.
            api.set("status", "A");
        }
        if (StringUtils.isBlank(api.getString("enable"))) {
            api.set("enable", "1");
        }
        // Plugin type has no default, so a new record without it leaves the field as the entity
        // initialises it.
        if (model.getPlugintype() != null) {
            api.set("plugintype", String.valueOf(model.getPlugintype()));
        }
        if (model.getVersion() != null) {
            api.set("version", String.valueOf(model.getVersion()));
        } else if (isNew) {
            api.set("version", "2");
        }

        if (model.getIsasync() != null) {
            api.set("isasync", String.valueOf(model.getIsasync()));
        } else if (isNew) {
            api.set("isasync", "0");
        }

        // These four flags are set as given, without String.valueOf, and only when the request
        // supplies them.
        if (model.getIsonlythirdappauth() != null) {
            api.set("isonlythirdappauth", model.getIsonlythirdappauth());
        }
        if (model.getAllowguest() != null) {
            api.set("allowguest", model.getAllowguest());
        }
        if (model.getIsoutparawithoutstatus() != null) {
            api.set("isoutparawithoutstatus", model.getIsoutparawithoutstatus());
        }
        if (model.getCheckRepeatReq() != null) {
            api.set("check_repeat_req", model.getCheckRepeatReq());
        }
        // The application is found by its trimmed number in bos_devportal_bizapp and the first
        // match is stored as the reference; when none matches, appid is left unchanged and no
        // error is raised.
        if (StringUtils.isNotBlank(model.getAppNumber())) {
            QFilter appFilter = new QFilter("number", "=", model.getAppNumber().trim());
            DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number",
                    new QFilter[] { appFilter });
            if (apps != null && apps.length > 0) {
                api.set("appid", apps[0]);
            }
        }
        // The custom sort is resolved the same way from openapi_custom_sort, and an unknown number
        // is likewise ignored.
        if (StringUtils.isNotBlank(model.getCustomSortNumber())) {
            QFilter sortFilter = new QFilter("number", "=", model.getCustomSortNumber().trim());
            DynamicObject[] sorts = BusinessDataServiceHelper.load("openapi_custom_sort", "id,number",
                    new QFilter[] { sortFilter });
            if (sorts != null && sorts.length > 0) {
                api.set("customsort", sorts[0]);
            }
        }

        // Every create and update stamps the current time, whether or not any field changed.
        api.set("modifytime", new Date());

        // apideftype is forced to "2" on each write, replacing whatever value the record held.
        api.set("apideftype", "2");

    }

    /**
     * Saves the filled object through the platform save operation and, on success, answers with
     * the record as reloaded from storage; on failure it returns errCode with errTpl's "{0}"
     * replaced by the joined operation errors.
     */
    private CustomApiResult<CustomApiResultModel> saveAndBuildResult(DynamicObject api, String successMsg,
            String errCode, String errTpl) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");

        // Besides the ishasright variable, the save also sets mutex_ignoremodify to "true" in the
        // same option.
        option.setVariableValue("mutex_ignoremodify", "true");

        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "openapi_customapi",
                new DynamicObject[] { api }, option);

        if (!saveResult.isSuccess()) {
            String errMsg = buildOperationErrorMsg(saveResult);
            // For example, a template reading "…：{0}" and an error text "T M" yield "…：T M".
            return CustomApiResult.fail(errCode, errTpl.replace("{0}", errMsg));
        }

        // After a successful save the primary key is read from the object itself, which covers
        // both new and updated records.
        Long savedId = (Long) api.getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(savedId, "openapi_customapi", PROPS);

        // Reloading returns the stored state including entry rows; if the reload yields null, the
        // in-memory object is used instead.
        CustomApiResultModel result = buildResultModel(saved != null ? saved : api);
        result.setApiId(savedId);
        result.setSuccess(true);
        result.setMessage(successMsg);
        return CustomApiResult.success(result);
    }

    /**
     * Copies identifying and status fields from the loaded object, and entry collections through
     * CustomApiEntryUtil; id comes from the primary key rather than a field.
     */
    private CustomApiResultModel buildResultModel(DynamicObject api) {
        CustomApiResultModel result = new CustomApiResultModel();
        result.setApiId((Long) api.getPkValue());
        result.setNumber(api.getString("number"));
        result.setName(api.getString("name"));
        result.setUrlformat(api.getString("urlformat"));
        result.setClassname(api.getString("classname"));
        result.setMethodname(api.getString("methodname"));
        result.setStatus(api.getString("status"));
        result.setEnable(api.getString("enable"));

        // customsort is a reference that may be unset, in which case customSortNumber stays unset
        // in the reply.
        DynamicObject customSort = (DynamicObject) api.get("customsort");
        if (customSort != null) {
            result.setCustomSortNumber(customSort.getString("number"));
        }

        result.setHeaderEntries(CustomApiEntryUtil.readHeaderEntries(api));
        result.setBodyEntries(CustomApiEntryUtil.readBodyEntries(api));
        result.setRespEntries(CustomApiEntryUtil.readRespEntries(api));
        result.setErrorCodeEntries(CustomApiEntryUtil.readErrorCodeEntries(api));

        return result;
    }

    /**
     * Joins every error or validation entry as "title message" with CRLF between them, so two
     * entries give "T1 M1\r\nT2 M2"; when there are none, the operation's own message is returned
     * instead.
     */
    private String buildOperationErrorMsg(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach((info) -> {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            sb.append(info.getTitle()).append(' ').append(info.getMessage());
        });
        return sb.length() > 0 ? sb.toString() : result.getMessage();
    }

    /**
     * Reads the cosmic_bos version through IndustryVersionServiceHelper and drops its last segment
     * via removeLastVersion; being public and static, it can be called without an instance.
     */
    public static String getCosmicVer() {
        // 平台版本号去掉最后一级
        IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
        return removeLastVersion(csVersion.getVersion());
    }

    private static String removeLastVersion(String version) {
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }

}
