/*
 * Saves OpenAPI request rows as form data, splitting them into new and existing records and saving
 * each group through the inherited executeSave. For each row, prepareDataEntity either creates a
 * blank data entity or loads the existing bill by its "id" value. The load runs a callback that
 * rejects changes to bills in B or C status unless a configured exception applies.
 * getOperateOption supplies the operation variables used when saving. classifyByKey, executeSave
 * and the flag getters come from AbstractSaveService, so the param, including keyMap and request,
 * must be set by initialize before execute runs.
 */
package kd.bos.openapi.service.save.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.ServiceApiData;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.save.service.upper.AbstractSaveService;
import kd.bos.orm.util.CollectionUtils;

/**
 * save接口服务
 */
public class SaveService extends AbstractSaveService<ApiSavePlugin> {

    private static final Log log = LogFactory.getLog(SaveService.class);

    @Override
    public ApiSaveResult execute() {
        List<Map<String, Object>> insertList = new ArrayList<>();
        List<Map<String, Object>> updateList = new ArrayList<>();
        // Rows are split into the two lists by the inherited key lookup; inserts are saved before
        // updates.
        classifyByKey(param, insertList, updateList);
        // 执行新增
        List<ApiSaveItemData> insertIds = batchInsert(insertList);
        // 执行更新
        List<ApiSaveItemData> updateIds = batchUpdate(updateList);
        return ApiSaveResult.of(insertIds, updateIds);
    }

    private List<ApiSaveItemData> batchInsert(List<Map<String, Object>> insertList) {
        // An empty group skips executeSave entirely and contributes an empty list to the result.
        if (CollectionUtils.isEmpty(insertList)) {
            return Collections.emptyList();
        }
        return executeSave(insertList, true);
    }

    private List<ApiSaveItemData> batchUpdate(List<Map<String, Object>> updateList) {
        if (CollectionUtils.isEmpty(updateList)) {
            return Collections.emptyList();
        }
        return executeSave(updateList, false);
    }

    @Override
    protected void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean insert, Supplier<OperationResult> initializer) {
        // 新增数据
        if (insert) {
            initInsertModel(model, sourceData, initializer);
        } else {
            // 更新数据
            boolean shouldFire = isFirePropChanged();
            // For updates, isFirePropChanged decides whether loading fires property-change events.
            // When it is off, the load is wrapped in beginInit/endInit, and the row's "id" entry
            // is the primary key passed to load.
            if (!shouldFire) {
                model.beginInit();
                initUpdateModel(model, sourceData.get("id"), sourceData, initializer);
                model.endInit();
            } else {
                initUpdateModel(model, sourceData.get("id"), sourceData, initializer);
            }
        }
    }

    /**
     * 往用户自定义userOptions，添加系统所需权限参数等
     *
     * @return OperateOption option
     */
    @Override
    protected OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        Map<String, Object> optionVariables = getUserOptions();
        if (optionVariables != null) {
            // User options are copied first, each value converted with toString.
            for (Map.Entry<String, Object> entry : optionVariables.entrySet()) {
                option.setVariableValue(entry.getKey(), entry.getValue().toString());
            }
        }

        // mutex_ignoremodify is set only when the flag is on; otherwise any user-supplied value is
        // kept.
        if (isMutex_ignoremodify()) {
            option.setVariableValue("mutex_ignoremodify", String.valueOf(true));
        }
        // These three flags are written after the user options, so they always end as "true" even
        // if a user option had the same name.
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("webapitag_of_datasource", String.valueOf(true));

        OpenApiRequest<Map<String, Object>> request = param.getRequest();
        // The permission-check variable is written only when a request exists: its value comes
        // from the service data, or "false" when the service data is null.
        if (request != null) {
            ServiceApiData serviceApiData = request.getServiceApiData();
            option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", serviceApiData != null
                    ? String.valueOf(serviceApiData.isSaveopNeedCheckPerm())
                    : "false");
        }
        return option;
    }

    /**
     * 初始化插入数据
     *
     * @param model      model
     * @param dataObject 数据
     */
    private void initInsertModel(IDataModel model,
                                 Map<String, Object> dataObject,
                                 Supplier<OperationResult> initializer) {
        // Inserts use their own switch, firePropChangedOnAdd, separate from the update switch, to
        // decide whether creating the blank entity happens inside beginInit/endInit.
        boolean shouldFire = firePropChangedOnAdd();
        if (!shouldFire) {
            model.beginInit();
            model.createNewData(getBlankDataEntity(model), initializer);
            model.endInit();
        } else {
            model.createNewData(getBlankDataEntity(model), initializer);
        }
    }

    /**
     * 更新数据，并按单据状态控制是否允许修改
     *
     * @param model      model
     * @param pkId       pkValue 单据主键
     * @param dataObject 数据
     */
    private void initUpdateModel(IDataModel model, Object pkId, Map<String, Object> dataObject, Supplier<OperationResult> initializer) {

        IBillModel iBillModel = (IBillModel) model;
        // The load callback decides whether the loaded bill may be changed: returning a failed
        // OperationResult rejects the row, while returning initializer.get() continues normal
        // initialisation.
        iBillModel.load(pkId, () -> {
            OperationResult result = new OperationResult();
            // In only-new mode, finding an existing record is itself an error; the message names
            // the candidate key stored under "$" in keyMap.
            if (getIsOnlyNew()) {
                result.setSuccess(false);
                String key = param.getKeyMap().get("$").toString();
                result.setMessage(String.format(
                        ResManager.loadKDString("通过候选键%s或ID查找到数据已存在,不能新增", "AbstractSaveService_4", "bos-open-service"),
                        key));
                return result;
            }
            BillEntityType dt = (BillEntityType) model.getDataEntityType();
            String billStatusKey = dt.getBillStatus();
            // Status rules apply only when the entity declares a bill status field that is stored
            // in the database; otherwise every loaded bill goes straight to the initializer.
            if (StringUtils.isNotBlank(billStatusKey) && !dt.getProperty(billStatusKey).isDbIgnore()) {
                Object status = model.getValue(billStatusKey);
                // A bill in B status is rejected, except for gl_voucher entities when
                // isCheckStatus returns "false".
                if (BillStatus.B.name().equals(status)) {
                    if (dt.getName().equals("gl_voucher") && isCheckStatus().equals("false")) {
                        return initializer.get();
                    } else {
                        result.setSuccess(false);
                        result.setMessage(String.format(
                                ResManager.loadKDString("%s状态下的单据不允许修改", "SaveService_0", "bos-open-service"),
                                getStatusCaption(dt, billStatusKey, BillStatus.B)));
                        return result;
                    }

                } else if (BillStatus.C.name().equals(status)) {
                    // An empty isRmStatusControl applies the default rule: C-status bills are
                    // rejected unless the status field's default value is C, or the override below
                    // applies.
                    if (StringUtil.isEmpty(isRmStatusControl())) {
                        // 默认情况下已审核单据不允许修改；状态字段默认值为已审核，或按控制策略的基础资料主数据（主键等于masterid）时允许修改
                        boolean isDefaultAudit = BillStatus.C.name()
                                .equals(((FieldProp) dt.getProperty(billStatusKey)).getDefValue());
                        boolean allowOverrideAudit = isDefaultAudit;
                        // For basedata, the override applies when the entity has a master id
                        // property, isHashCtrlStrategy holds and the loaded primary key equals the
                        // master id, e.g. pk 100 with masterid 100.
                        if (!isDefaultAudit && dt instanceof BasedataEntityType) {
                            String masterIdProp = ((BasedataEntityType) dt).getMasteridPropName();
                            if (StringUtils.isNotBlank(masterIdProp)) {
                                Object masterId = model.getValue(masterIdProp);
                                if (isHashCtrlStrategy(dt) && pkId.equals(masterId)) {
                                    allowOverrideAudit = true;
                                }
                            }
                        }
                        if (!allowOverrideAudit) {
                            result.setSuccess(false);
                            result.setMessage(String.format(
                                    ResManager.loadKDString("%s状态下的单据不允许修改", "SaveService_0", "bos-open-service"),
                                    getStatusCaption(dt, billStatusKey, BillStatus.C)));
                            return result;
                        }
                    } else if ("false".equals(isRmStatusControl())) {
                        result.setSuccess(false);
                        result.setMessage(String.format(
                                ResManager.loadKDString("%s状态下的单据不允许修改", "SaveService_0", "bos-open-service"),
                                getStatusCaption(dt, billStatusKey, BillStatus.C)));
                        return result;
                    }
                }
            }
            // Bills in any other status, and those that passed the checks above, continue with the
            // caller's initializer.
            return initializer.get();
        });
    }
}
