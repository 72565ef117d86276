/*
 * Serves four POST endpoints that read or change the extension-plugin configuration of one
 * openapi_apilist record. Each endpoint first checks that apiId or urlformat is given, then loads
 * the record together with its plugin field and its extentity key/value rows. Plugins are stored
 * twice: as a JSON array in the plugin field, and as a shorter JSON array under the hiddenplugin
 * key in extentity, which is the only place plugin types are kept. The parse helpers turn both
 * forms into ExtPluginItemModel lists, and the build helpers turn lists back into JSON. The set,
 * clear and remove endpoints save through the "save" operation and then reload the record, so the
 * response shows what was stored.
 */
package kd.bos.openapi.service.custom.open;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.service.custom.open.model.ApiExtPluginModel;
import kd.bos.openapi.service.custom.open.model.ApiExtPluginResultModel;
import kd.bos.openapi.service.custom.open.model.ExtPluginItemModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API扩展插件信息管理接口
 * <p>
 * 提供操作服务类型API的扩展插件配置管理功能。
 * 通过此接口可以查询、设置、清空、移除指定API的扩展插件信息。
 * <p>
 * 接口列表：
 * 1. getExtPlugin      - 查询API的扩展插件信息
 * 2. setExtPlugin      - 设置/覆盖API的扩展插件信息（同时更新插件主表字段和扩展表）
 * 3. clearExtPlugin    - 清空API的所有扩展插件
 * 4. removeExtPlugin   - 按className移除指定扩展插件（其余插件保留）
 * <p>
 * 通用规则：
 * - apiId 与 urlformat 二选一定位API元数据，两者同时传入时优先使用apiId
 * - 仅适用于操作服务（operation）类型的API元数据
 */
@ApiController(value = "open", desc = "开放平台API")
@ApiMapping("/openapi/plugin")
public class ApiExtPluginController implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(ApiExtPluginController.class);

    /**
     * 加载实体时需要包含的字段（用于查询、保存后重新加载）
     */
    private static final String EXT_ENTITY_PROPS =
            "plugin,appid,appid.number,operation,urlformat,extentity,extentity.ext_key,extentity.ext_value";

    // -------------------------------------------------------------------------
    // 1. 查询扩展插件信息
    // -------------------------------------------------------------------------

    /**
     * 查询操作服务类型API的扩展插件信息
     * <p>
     * 同时返回主表插件配置字段（plugin）与扩展表（extentity）中的hiddenplugin数据。
     * <p>
     * 请求示例：<br>
     * post getExtPlugin<br>
     * {"urlformat":"MyApp/biz/queryData"}
     * <p>
     * 错误说明：
     * - PARAM_MISSING  缺少定位参数
     * - API_NOT_FOUND  未找到指定API，检查传入参数是否正确
     * - QUERY_ERROR    内部错误，查看服务日志
     *
     * @param model 包含apiId或urlformat的定位参数
     * @return 扩展插件信息结果
     */
    @ApiPostMapping(value = "getExtPlugin", 
	desc = "查询操作服务API的扩展插件信息（apiId与urlformat二选一）")
    public CustomApiResult<@ApiResponseBody("扩展插件信息") ApiExtPluginResultModel> getExtPlugin(
            @Valid @NotNull @ApiRequestBody(value = "查询参数", required = true) ApiExtPluginModel model) {
        // Any exception thrown here is logged and returned as QUERY_ERROR. Malformed stored JSON
        // does not reach this catch, because the parse helpers log it and return an empty list.
        try {
            CustomApiResult<ApiExtPluginResultModel> paramError = checkLocatorParam(model);
            if (paramError != null) return paramError;

            // When both apiId and urlformat are given, only apiId is used for the lookup.
            DynamicObject api = loadApiByModel(model);
            if (api == null) {
                return apiNotFound();
            }

            // This endpoint only reads, so the result is built from the loaded object without any
            // save or reload.
            ApiExtPluginResultModel result = buildResultModel(api);
            result.setApiId((Long) api.getPkValue());
            result.setSuccess(true);
            return CustomApiResult.success(result);

        } catch (Exception e) {
            logger.error("查询API扩展插件信息异常: " + e.getMessage(), e);
            return CustomApiResult.fail("QUERY_ERROR",
                    ResManager.loadKDString("查询API扩展插件信息异常：%1$s",
                            "ApiExtPluginController_2", "bos-open-service",
                            e.getMessage()));
        }
    }

    // -------------------------------------------------------------------------
    // 2. 设置扩展插件信息
    // -------------------------------------------------------------------------

    /**
     * 设置操作服务类型API的扩展插件信息（覆盖方式）
     * <p>
     * 该接口会：
     * 1. 将传入的插件列表合并覆盖到主表插件配置字段（plugin，JSONArray格式）；
     * 2. 同步更新扩展表（extentity）中的hiddenplugin扩展字段（内部使用简化结构）；
     * 3. 对types中包含ApiSerializerPlugin或ApiDeserializerPlugin的插件，
     *    遵循唯一性规则（同一类型只允许一个），冲突时返回业务错误。
     * <p>
     * 合并规则（按className）：
     * - 传入列表中存在相同className时：以入参中的数据为准；
     * - 入参中不存在的 className：原有配置保持不变。
     * <p>
     * 请求示例：<br>
     * post setExtPlugin<br>
     * <pre>
     * {
     *   "apiId": 1234567890,
     *   "plugins": [
     *     {
     *       "className": "com.example.MyServerApiPlugin",
     *       "enabled": true,
     *       "description": "服务端处理插件"
     *     }
     *   ]
     * }
     * </pre>
     * <p>
     * 错误说明：
     * - PARAM_MISSING        缺少定位参数
     * - API_NOT_FOUND        未找到指定API，检查传入参数是否正确
     * - PLUGIN_TYPE_CONFLICT 存在同类型插件冲突，需先移除已有插件后再注册
     * - SAVE_ERROR           保存失败，查看详细错误信息
     * - SET_ERROR            内部错误，查看服务日志
     *
     * @param model 包含apiId/urlformat定位及待设置插件列表的参数
     * @return 设置结果，包含最新的扩展插件列表
     */
    @ApiPostMapping(value = "setExtPlugin", 
	desc = "设置操作服务API的扩展插件信息（同时更新plugin字段与hiddenplugin扩展表字段，apiId与urlformat二选一）")
    public CustomApiResult<@ApiResponseBody("设置结果") ApiExtPluginResultModel> setExtPlugin(
            @Valid @NotNull @ApiRequestBody(value = "设置参数", required = true) ApiExtPluginModel model) {
        try {
            CustomApiResult<ApiExtPluginResultModel> paramError = checkLocatorParam(model);
            if (paramError != null) return paramError;

            DynamicObject api = loadApiByModel(model);
            if (api == null) {
                return apiNotFound();
            }

            // The hiddenplugin entry is the only stored source of plugin types, so it is both the
            // basis for the conflict check and where types are copied back from below. A null or
            // malformed value gives an empty list.
            List<ExtPluginItemModel> existing = parseHiddenPluginJson(
                    getExtEntryValue(api, "hiddenplugin"));
            // The conflict check runs before the record is touched, so a PLUGIN_TYPE_CONFLICT
            // response leaves both stored fields unchanged.
            String conflictMsg = checkUniqueTypeConflict(existing, model.getPlugins());
            if (conflictMsg != null) {
                return CustomApiResult.fail("PLUGIN_TYPE_CONFLICT", conflictMsg);
            }

            // parsePluginMainJson never fills types. Without copying them back from the matching
            // hiddenplugin entry, a plugin that is not in the request would be written back to
            // hiddenplugin with null types, and later conflict checks would stop seeing it.
            List<ExtPluginItemModel> current = parsePluginMainJson(api.getString("plugin"));
            current.forEach(p -> existing.stream().filter(h -> StringUtils.equals(p.getClassName(), h.getClassName()))
                    .findFirst().ifPresent(h -> p.setTypes(h.getTypes())));
            // Incoming items replace stored items that have the same className as whole objects.
            // An incoming item sent without types therefore overwrites the types that were just
            // copied in.
            List<ExtPluginItemModel> merged = mergePlugins(current, model.getPlugins());
            // Both fields are built from the same merged list so they stay in step. Disabled
            // plugins stay in the plugin field but are left out of hiddenplugin.
            writePluginFields(api, merged);
            // The error template is loaded with the literal "{0}" as its argument, so %1$s becomes
            // "{0}". saveAndBuildResult later replaces that with the joined save errors, for
            // example "…异常：title msg".
            return saveAndBuildResult(api,
                    ResManager.loadKDString("扩展插件信息设置成功",
                                    "ApiExtPluginController_3",
                                    "bos-open-service"),
                    "SAVE_ERROR",
                    ResManager.loadKDString("设置API扩展插件信息异常：%1$s",
                            "ApiExtPluginController_4", "bos-open-service",
                            "{0}"));

        } catch (Exception e) {
            logger.error("设置API扩展插件信息异常: " + e.getMessage(), e);
            // A SET_ERROR response can come after fields on the in-memory object have changed, but
            // only the save call stores anything.
            return CustomApiResult.fail("SET_ERROR",
                    ResManager.loadKDString("设置API扩展插件信息异常：%1$s",
                            "ApiExtPluginController_4", "bos-open-service",
                            e.getMessage()));
        }
    }

    // -------------------------------------------------------------------------
    // 3. 清空扩展插件
    // -------------------------------------------------------------------------

    /**
     * 清空操作服务类型API的所有扩展插件
     * <p>
     * 将主表plugin字段与扩展表hiddenplugin字段同时清空。
     * <p>
     * 请求示例：<br>
     * post clearExtPlugin<br>
     * <pre>
     * {"apiId": 1234567890}
     * </pre>
     * <p>
     * 错误说明：
     * - PARAM_MISSING  缺少定位参数
     * - API_NOT_FOUND  未找到指定API，检查传入参数是否正确
     * - SAVE_ERROR     保存失败，查看详细错误信息
     * - CLEAR_ERROR    内部错误，查看服务日志
     *
     * @param model 包含apiId或urlformat的定位参数
     * @return 清空结果
     */
    @ApiPostMapping(value = "clearExtPlugin", 
	desc = "清空操作服务API的所有扩展插件（apiId与urlformat二选一）")
    public CustomApiResult<@ApiResponseBody("清空结果") ApiExtPluginResultModel> clearExtPlugin(
            @Valid @NotNull @ApiRequestBody(value = "清空参数", required = true) ApiExtPluginModel model) {
        try {
            CustomApiResult<ApiExtPluginResultModel> paramError = checkLocatorParam(model);
            if (paramError != null) return paramError;

            DynamicObject api = loadApiByModel(model);
            if (api == null) {
                return apiNotFound();
            }

            // An empty string, not a JSON "[]", is used, which is the same form the build helpers
            // return for an empty list.
            api.set("plugin", "");
            // If the record has no hiddenplugin row yet, setExtEntry adds one with an empty value,
            // so clearing can add a row.
            setExtEntry(api, "hiddenplugin", "");
            return saveAndBuildResult(api,
                    ResManager.loadKDString("扩展插件信息已清空",
                            "ApiExtPluginController_11", "bos-open-service"),
                    "SAVE_ERROR",
                    ResManager.loadKDString("清空API扩展插件信息异常：%1$s",
                            "ApiExtPluginController_10", "bos-open-service",
                            "{0}"));

        } catch (Exception e) {
            logger.error("清空API扩展插件信息异常: " + e.getMessage(), e);
            return CustomApiResult.fail("CLEAR_ERROR",
                    ResManager.loadKDString("清空API扩展插件信息异常：%1$s",
                            "ApiExtPluginController_10", "bos-open-service",
                            e.getMessage()));
        }
    }

    // -------------------------------------------------------------------------
    // 4. 移除扩展插件
    // -------------------------------------------------------------------------

    /**
     * 按className移除指定API的扩展插件
     * <p>
     * 在现有扩展插件列表中删除className对应的条目。
     * className不存在时跳过，不影响其他插件。
     * <p>
     * 请求示例：<br>
     * post removeExtPlugin<br>
     * <pre>
     * {
     *   "urlformat": "MyApp/biz/queryData",
     *   "plugins": [
     *     {"className": "com.example.MyServerApiPlugin"}
     *   ]
     * }
     * </pre>
     * <p>
     * 错误说明：
     * - PARAM_MISSING  缺少定位参数
     * - API_NOT_FOUND  未找到指定API，检查传入参数是否正确
     * - SAVE_ERROR     保存失败，查看详细错误信息
     * - REMOVE_ERROR   内部错误，查看服务日志
     *
     * @param model 包含apiId/urlformat定位及待移除插件列表的参数
     * @return 移除结果，包含剩余的扩展插件列表
     */
    @ApiPostMapping(value = "removeExtPlugin", 
	desc = "按className移除操作服务API的指定扩展插件（apiId与urlformat二选一，plugins中填要移除的className列表）")
    public CustomApiResult<@ApiResponseBody("移除结果") ApiExtPluginResultModel> removeExtPlugin(
            @Valid @NotNull @ApiRequestBody(value = "移除参数", required = true) ApiExtPluginModel model) {
        try {
            CustomApiResult<ApiExtPluginResultModel> paramError = checkLocatorParam(model);
            if (paramError != null) return paramError;

            // This check comes before the database lookup, so a request without plugins fails with
            // PARAM_MISSING even when the API does not exist.
            if (model.getPlugins() == null || model.getPlugins().isEmpty()) {
                return CustomApiResult.fail("PARAM_MISSING",
                        ResManager.loadKDString("plugins不能为空，请传入要移除的插件className列表",
                                "ApiExtPluginController_14",
                                "bos-open-service"));
            }

            DynamicObject api = loadApiByModel(model);
            if (api == null) {
                return apiNotFound();
            }

            // Requested class names are trimmed and blank ones are skipped. If every entry is
            // blank the set stays empty: nothing is removed, but the record is still saved and a
            // success message is returned.
            Set<String> removeSet = new HashSet<>();
            for (ExtPluginItemModel item : model.getPlugins()) {
                if (StringUtils.isNotBlank(item.getClassName())) {
                    removeSet.add(item.getClassName().trim());
                }
            }

            // The two stored forms are filtered separately with the same set. A className found in
            // only one of them is removed from that one, and the other is rewritten unchanged.
            List<ExtPluginItemModel> afterRemoveMain = filterByClassName(
                    parsePluginMainJson(api.getString("plugin")), removeSet);
            List<ExtPluginItemModel> afterRemoveHidden = filterByClassName(
                    parseHiddenPluginJson(getExtEntryValue(api, "hiddenplugin")), removeSet);

            // If no plugins remain, buildPluginMainJson writes "" rather than an empty array.
            api.set("plugin", buildPluginMainJson(afterRemoveMain));
            setExtEntry(api, "hiddenplugin", buildHiddenPluginJson(afterRemoveHidden));
            return saveAndBuildResult(api,
                    ResManager.loadKDString("指定扩展插件已移除",
                            "ApiExtPluginController_16", "bos-open-service"),
                    "SAVE_ERROR",
                    ResManager.loadKDString("移除API扩展插件信息异常：%1$s",
                            "ApiExtPluginController_15", "bos-open-service",
                            "{0}"));

        } catch (Exception e) {
            logger.error("移除API扩展插件信息异常: " + e.getMessage(), e);
            return CustomApiResult.fail("REMOVE_ERROR",
                    ResManager.loadKDString("移除API扩展插件信息异常：%1$s",
                            "ApiExtPluginController_15", "bos-open-service",
                            e.getMessage()));
        }
    }

    // =========================================================================
    // 私有辅助方法
    // =========================================================================

    /**
     * 检查定位参数（apiId与urlformat不能同时为空）
     */
    private CustomApiResult<ApiExtPluginResultModel> checkLocatorParam(ApiExtPluginModel model) {
        // A urlformat made only of whitespace counts as missing, so later code can trim urlformat
        // without a null check whenever apiId is null.
        if (model.getApiId() == null && StringUtils.isBlank(model.getUrlformat())) {
            return CustomApiResult.fail("PARAM_MISSING",
                    ResManager.loadKDString("apiId与urlformat不能同时为空",
                            "ApiExtPluginController_5", "bos-open-service"));
        }
        return null;
    }

    private CustomApiResult<ApiExtPluginResultModel> apiNotFound() {
        return CustomApiResult.fail("API_NOT_FOUND",
                ResManager.loadKDString("未找到指定的API记录",
                        "ApiExtPluginController_6", "bos-open-service"));
    }

    /**
     * 将合并后的插件列表同时写入主表plugin字段与扩展表hiddenplugin字段
     */
    private void writePluginFields(DynamicObject api, List<ExtPluginItemModel> plugins) {
        // Builds and sets both values on the in-memory object only. Nothing is stored until
        // saveAndBuildResult runs.
        api.set("plugin", buildPluginMainJson(plugins));
        setExtEntry(api, "hiddenplugin", buildHiddenPluginJson(plugins));
    }

    /**
     * 执行保存操作，重新加载后构建返回结果
     *
     * @param api          待保存的实体对象
     * @param successMsg   保存成功时的提示消息
     * @param saveErrCode  保存失败时的错误码
     * @param saveErrTpl   保存失败时的错误消息模板（{0}占位符）
     */
    private CustomApiResult<ApiExtPluginResultModel> saveAndBuildResult(DynamicObject api,
                                                                         String successMsg,
                                                                         String saveErrCode,
                                                                         String saveErrTpl) {
        // The save runs with the "ishasright" and "mutex_ignoremodify" option variables set to
        // "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("mutex_ignoremodify", "true");
        OperationResult saveResult = OperationServiceHelper.executeOperate(
                "save", "openapi_apilist", new DynamicObject[]{api}, option);

        // On failure the in-memory object is not reloaded or reverted. The caller only gets the
        // error code and the template with {0} filled in.
        if (!saveResult.isSuccess()) {
            String errMsg = buildSaveErrorMsg(saveResult);
            return CustomApiResult.fail(saveErrCode, saveErrTpl.replace("{0}", errMsg));
        }

        // The record is reloaded with the same property list used for lookup, so the response
        // reflects the stored values, including any extentity row added during this request.
        Long savedId = (Long) api.getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(
                savedId, "openapi_apilist", EXT_ENTITY_PROPS);

        ApiExtPluginResultModel result = buildResultModel(saved);
        result.setApiId(savedId);
        result.setSuccess(true);
        result.setMessage(successMsg);
        return CustomApiResult.success(result);
    }

    /**
     * 拼接操作结果中所有错误消息，便于排查
     */
    private String buildSaveErrorMsg(OperationResult saveResult) {
        StringBuilder sb = new StringBuilder();
        // Each error or validation entry becomes "title message", and entries are separated by
        // CRLF. For example, two entries give "T1 M1\r\nT2 M2".
        saveResult.getAllErrorOrValidateInfo().forEach(info -> {
            if (sb.length() > 0) {
                sb.append("\r\n");
            }
            sb.append(info.getTitle()).append(' ').append(info.getMessage());
        });
        // If the result has no detailed entries, the overall message of the operation result is
        // used instead.
        return sb.length() > 0 ? sb.toString() : saveResult.getMessage();
    }

    /**
     * 从列表中过滤掉className匹配removeSet的插件
     */
    private List<ExtPluginItemModel> filterByClassName(List<ExtPluginItemModel> source,
                                                        Set<String> removeSet) {
        List<ExtPluginItemModel> result = new ArrayList<>();
        for (ExtPluginItemModel item : source) {
            // Matching is exact and case-sensitive. Stored class names are not trimmed, so a
            // stored name with surrounding spaces does not match a trimmed request. An item with a
            // null className is always kept.
            if (!removeSet.contains(item.getClassName())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * 根据定位模型加载API动态对象（优先按apiId，否则按urlformat取第一条）
     */
    private DynamicObject loadApiByModel(ApiExtPluginModel model) {
        // Lookup by primary key. The result is passed on without further checks, and callers treat
        // null as API_NOT_FOUND.
        if (model.getApiId() != null) {
            return BusinessDataServiceHelper.loadSingle(model.getApiId(),
                    "openapi_apilist", EXT_ENTITY_PROPS);
        }

        // 按urlformat查询
        QFilter filter = new QFilter("urlformat", "=", model.getUrlformat().trim());
        // The request's urlformat is trimmed before comparison. If several records share it, the
        // first one in load order is used.
        DynamicObject[] results = BusinessDataServiceHelper.load(
                "openapi_apilist", EXT_ENTITY_PROPS, new QFilter[]{filter});
        return (results != null && results.length > 0) ? results[0] : null;
    }

    /**
     * 从动态对象构建结果模型（读取plugin主表字段与hiddenplugin扩展表）
     *
     * @param api 从openapi_apilist加载的动态对象
     * @return 填充了plugins、hiddenPlugins的结果模型
     */
    private ApiExtPluginResultModel buildResultModel(DynamicObject api) {
        ApiExtPluginResultModel result = new ApiExtPluginResultModel();
        // The entity type is always reported as openapi_apilist, the only entity this class loads
        // or saves.
        result.setEntityType("openapi_apilist");
        result.setPlugins(parsePluginMainJson(api.getString("plugin")));
        result.setHiddenPlugins(parseHiddenPluginJson(getExtEntryValue(api, "hiddenplugin")));
        return result;
    }

    /**
     * 检查入参插件中是否有与已存在插件类型冲突的项。
     * <p>
     * 检查规则（仅针对 types 中包含 ApiSerializerPlugin 或 ApiDeserializerPlugin 的插件）：
     * <ul>
     *   <li>若已存在同类型插件，且 className 不同 → 返回冲突错误信息</li>
     *   <li>若已存在同类型插件，且 className 相同 → 允许覆盖（不报错）</li>
     *   <li>入参中排在前面的同类型插件同样视为已存在</li>
     * </ul>
     *
     * @param existing 已存在的插件列表
     * @param incoming 待设置的插件列表
     * @return 冲突提示语，无冲突时 null
     */
    private String checkUniqueTypeConflict(List<ExtPluginItemModel> existing,
                                            List<ExtPluginItemModel> incoming) {
        // With nothing incoming there is nothing to conflict, whatever is already stored.
        if (incoming == null || incoming.isEmpty()) {
            return null;
        }

        // Only the first stored plugin of each type is recorded. If stored data already holds two
        // serializers, only the first one's className counts as the allowed holder.
        String existingSerializer = null;
        String existingDeserializer = null;
        for (ExtPluginItemModel item : existing) {
            List<String> types = item.getTypes();
            if (types == null) {
                continue;
            }
            if (types.contains("ApiSerializerPlugin") && existingSerializer == null) {
                existingSerializer = item.getClassName();
            }
            if (types.contains("ApiDeserializerPlugin") && existingDeserializer == null) {
                existingDeserializer = item.getClassName();
            }
        }

        // Example: stored A has ApiSerializerPlugin. Incoming B with the same type returns the
        // conflict message naming A, while incoming A passes. Items with null types are never
        // checked. Items whose types hold neither of the two names always pass.
        for (ExtPluginItemModel item : incoming) {
            List<String> types = item.getTypes();
            if (types == null) {
                continue;
            }
            String incomingClass = item.getClassName();

            // A conflict is reported for the first offending item. Items after it are not
            // examined.
            if (types.contains("ApiSerializerPlugin")
                    && existingSerializer != null
                    && !existingSerializer.equals(incomingClass)) {
                return ResManager.loadKDString(
                        "已存在ApiSerializerPlugin类型插件\"%1$s\"，不允许重复注册，请先移除已有插件或使用相同className覆盖",
                        "ApiExtPluginController_12", "bos-open-service",
                        existingSerializer);
            }
            if (types.contains("ApiDeserializerPlugin")
                    && existingDeserializer != null
                    && !existingDeserializer.equals(incomingClass)) {
                return ResManager.loadKDString(
                        "已存在ApiDeserializerPlugin类型插件\"%1$s\"，不允许重复注册，请先移除已有插件或使用相同className覆盖",
                        "ApiExtPluginController_13", "bos-open-service",
                        existingDeserializer);
            }
            // The first incoming holder of a free type is recorded, so a request with [B(ser),
            // C(ser)] and nothing stored rejects C because of B.
            if (types.contains("ApiSerializerPlugin") && existingSerializer == null) {
                existingSerializer = incomingClass;
            }
            if (types.contains("ApiDeserializerPlugin") && existingDeserializer == null) {
                existingDeserializer = incomingClass;
            }
        }

        return null;
    }

    /**
     * 合并插件列表：入参插件（按className覆盖）+ 原有插件（未传入的保留）
     *
     * @param existing 已存在的插件列表
     * @param incoming 新增/覆盖的插件列表
     * @return 合并后的插件列表
     */
    private List<ExtPluginItemModel> mergePlugins(List<ExtPluginItemModel> existing,
                                                   List<ExtPluginItemModel> incoming) {
        // LinkedHashMap keeps stored items in their original order. A replaced key keeps its
        // position, and new class names are added at the end. For example, stored [A, B] plus
        // incoming [B', C] gives [A, B', C].
        Map<String, ExtPluginItemModel> map = new LinkedHashMap<>();
        if (existing != null) {
            for (ExtPluginItemModel item : existing) {
                // Items with a blank className are dropped from both lists, so they never reach
                // either stored field.
                if (StringUtils.isNotBlank(item.getClassName())) {
                    map.put(item.getClassName(), item);
                }
            }
        }
        if (incoming != null) {
            for (ExtPluginItemModel item : incoming) {
                if (StringUtils.isNotBlank(item.getClassName())) {
                    // A later duplicate in the incoming list wins over an earlier one with the
                    // same className.
                    map.put(item.getClassName(), item);
                }
            }
        }
        return new ArrayList<>(map.values());
    }

    /**
     * 构建主表plugin字段的JSONArray格式字符串。
     * <p>
     * 每个元素包含 ClassName / Description / DisplayName / FPK / BizAppId /
     * Type / RowKey / Enabled / Inherit 共9个字段。
     *
     * @param plugins 插件列表
     * @return JSONArray字符串，为空时返回 ""
     */
    private String buildPluginMainJson(List<ExtPluginItemModel> plugins) {
        if (plugins == null || plugins.isEmpty()) {
            return "";
        }
        // RowKey is the item's index in this list, so it is renumbered 0, 1, 2… on every write.
        // After a removal, the rows after it shift down.
        List<JSONObject> list = new ArrayList<>(plugins.size());
        for (int i = 0; i < plugins.size(); i++) {
            ExtPluginItemModel item = plugins.get(i);
            JSONObject obj = new JSONObject();
            obj.put("ClassName", item.getClassName());
            // A blank description falls back to the className, so stored entries always have some
            // Description text.
            obj.put("Description", StringUtils.isNotBlank(item.getDescription())
                    ? item.getDescription() : item.getClassName());
            obj.put("DisplayName", "");
            obj.put("FPK", "");
            obj.put("BizAppId", "");
            // A missing originType is written as 0 in both stored forms.
            obj.put("Type", item.getOriginType() != null ? item.getOriginType() : 0);
            obj.put("RowKey", i);
            obj.put("Enabled", item.isEnabled());
            obj.put("Inherit", false);
            list.add(obj);
        }
        return JSON.toJSONString(list);
    }

    /**
     * 序列化简化插件列表为JSON字符串（写入扩展表hiddenplugin字段）。
     * <p>
     * 只保存启用的插件，每个元素包含 className / originType / types 三个字段。
     *
     * @param plugins 插件列表
     * @return JSON字符串，为空时返回 ""
     */
    private String buildHiddenPluginJson(List<ExtPluginItemModel> plugins) {
        // Only an empty or null input returns "". A non-empty list whose plugins are all disabled
        // serializes to "[]".
        if (plugins == null || plugins.isEmpty()) {
            return "";
        }
        List<JSONObject> list = new ArrayList<>(plugins.size());
        for (ExtPluginItemModel item : plugins) {
            // Disabled plugins are left out of hiddenplugin, so they are invisible to the type
            // conflict check on later set calls.
            if (!item.isEnabled()) {
                continue;
            }
            JSONObject obj = new JSONObject();
            obj.put("className", item.getClassName());
            obj.put("originType", item.getOriginType() != null ? item.getOriginType() : 0);
            obj.put("types", item.getTypes());
            list.add(obj);
        }
        return JSON.toJSONString(list);
    }

    // -------------------------------------------------------------------------
    // 反序列化辅助方法
    // -------------------------------------------------------------------------

    /**
     * 将主表plugin字段的JSONArray格式反序列化为插件列表。
     * <p>
     * plugin字段格式：[ {ClassName, Description, DisplayName, FPK, BizAppId,
     * Type, RowKey, Enabled, Inherit}, ... ]
     *
     * @param jsonStr plugin字段原始值
     * @return 插件列表，空字符串或解析失败时返回空列表
     */
    private List<ExtPluginItemModel> parsePluginMainJson(String jsonStr) {
        // Blank input returns the immutable shared empty list. Callers here only iterate it or
        // copy from it.
        if (StringUtils.isBlank(jsonStr)) {
            return Collections.emptyList();
        }
        try {
            // Each array element is read as a JSON object. A value that is not an array of objects
            // throws, which is caught below.
            List<JSONObject> rawList = JSON.parseArray(jsonStr, JSONObject.class);
            List<ExtPluginItemModel> result = new ArrayList<>(rawList.size());
            for (JSONObject obj : rawList) {
                ExtPluginItemModel item = new ExtPluginItemModel();
                item.setClassName(obj.getString("ClassName"));
                item.setDescription(obj.getString("Description"));
                item.setOriginType(obj.getInteger("Type"));
                // A missing or null Enabled value is read as false. Because disabled plugins are
                // dropped from hiddenplugin, such an entry loses its hiddenplugin record on the
                // next write.
                item.setEnabled(Boolean.TRUE.equals(obj.getBoolean("Enabled")));
                result.add(item);
            }
            return result;
        } catch (Exception e) {
            // Parse failures are logged together with the raw stored value and treated as "no
            // plugins". A later write then replaces the unreadable value.
            logger.warn("解析主表plugin JSON失败，原始值：" + jsonStr, e);
            return Collections.emptyList();
        }
    }

    /**
     * 从简化JSON字符串（扩展表hiddenplugin字段格式）反序列化为插件列表。
     * <p>
     * 每个元素格式：{ className, originType, types }
     *
     * @param jsonStr hiddenplugin字段原始值
     * @return 插件列表，空字符串或解析失败时返回空列表
     */
    private List<ExtPluginItemModel> parseHiddenPluginJson(String jsonStr) {
        if (StringUtils.isBlank(jsonStr)) {
            return Collections.emptyList();
        }
        try {
            // Same shape of handling as the plugin field, but with the lower-case keys that
            // buildHiddenPluginJson writes.
            List<JSONObject> rawList = JSON.parseArray(jsonStr, JSONObject.class);
            List<ExtPluginItemModel> result = new ArrayList<>(rawList.size());
            for (JSONObject obj : rawList) {
                ExtPluginItemModel item = new ExtPluginItemModel();
                item.setClassName(obj.getString("className"));
                item.setOriginType(obj.getInteger("originType"));
                @SuppressWarnings("unchecked")
                List<String> types = obj.getObject("types", List.class);
                item.setTypes(types);
                result.add(item);
            }
            return result;
        } catch (Exception e) {
            logger.warn("解析hiddenplugin JSON失败，原始值：" + jsonStr, e);
            return Collections.emptyList();
        }
    }

    // -------------------------------------------------------------------------
    // 扩展表（extentity）操作辅助方法
    // -------------------------------------------------------------------------

    /**
     * 从扩展表读取指定key的值
     *
     * @param api 动态对象（须已加载 extentity.ext_key / extentity.ext_value 字段）
     * @param key 扩展表key
     * @return 对应的value字符串，不存在时返回null
     */
    private String getExtEntryValue(DynamicObject api, String key) {
        // A missing or empty collection returns null, which parseHiddenPluginJson treats the same
        // as a blank value.
        DynamicObjectCollection extEntity = api.getDynamicObjectCollection("extentity");
        if (extEntity == null || extEntity.isEmpty()) {
            return null;
        }
        // Only the first row whose ext_key matches is read. Later duplicates are ignored.
        for (DynamicObject row : extEntity) {
            if (key.equals(row.getString("ext_key"))) {
                return row.getString("ext_value");
            }
        }
        return null;
    }

    /**
     * 向扩展表设置指定key的值（存在则更新，不存在则新增行）
     *
     * @param api   动态对象
     * @param key   扩展表key
     * @param value 要设置的value
     */
    private void setExtEntry(DynamicObject api, String key, Object value) {
        // If the collection is missing, the value is not written at all and no error is raised, so
        // the save then stores the previous hiddenplugin value.
        DynamicObjectCollection extEntity = api.getDynamicObjectCollection("extentity");
        if (extEntity == null) {
            return;
        }
        // Only the first row with a matching key is updated. Any duplicate rows keep their old
        // values.
        for (DynamicObject row : extEntity) {
            if (key.equals(row.getString("ext_key"))) {
                row.set("ext_value", value);
                return;
            }
        }
        // With no row for the key, a new row is added to the collection, and it is stored on the
        // next save.
        DynamicObject row = extEntity.addNew();
        row.set("ext_key", key);
        row.set("ext_value", value);
    }
}
