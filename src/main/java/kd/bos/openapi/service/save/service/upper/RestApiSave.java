/*
 * Saves a batch of request records as bills through a view built for the web API. Each record in
 * sourceDatas is turned into a bill entity on one shared model. For an insert, a cached blank
 * entity is cloned. For an update, the existing bill is loaded by its id. A deferred initializer
 * then fills the entity: it converts field formats, checks entry ids, fires the import plugin
 * events and runs the OperateDataConverter. Its errors reach resolve as KDBizException and are
 * kept per record, and only entities that filled cleanly go to a single "save" operation. The
 * view, converter, permission result, blank template and entity map are created on first use and
 * reused across records, so one instance serves one form and one batch; call releasePageCache when
 * done.
 */
package kd.bos.openapi.service.save.service.upper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveItemResult;
import kd.bos.openapi.common.result.v3.OpenApiV3SaveResult;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.save.service.convert.FormatConverter;
import kd.bos.openapi.service.save.service.util.HandleSaveResultUtil;
import kd.bos.openapi.service.save.service.util.ImportDataEventUtil;
import kd.bos.openapi.service.save.service.util.OptionsUtil;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class RestApiSave {
    /**
     * Request options copied into a mutable map with "appid" and "importType" added; every
     * String-valued entry is also forwarded to the save operation as an operation variable.
     */
    private Map<String, Object> options;
    private IFormView view;
    private String formId;
    private String appId;
    /**
     * The same list is passed to the import-event setup and to every converter, so the order it
     * holds governs field conversion for all records of the batch.
     */
    private List<String> dataConvertOrder = new ArrayList<>();
    /**
     * Built for the first record, then reset with beginNewBill for each later one, so its basedata
     * caches live for the whole batch.
     */
    private OperateDataConverter dataConverter;
    private HasPermDimObjResult hasPermOrgResult;
    /**
     * Template for new bills, cached here and in ApiServiceLocalCache per entity, org and user;
     * only clones of it are handed to the model.
     */
    private DynamicObject blankDataEntity;
    private List<Map<String, Object>> sourceDatas;
    private boolean isInsert;
    /**
     * The form's entity map without its header entry, so its keys name entry and subentry
     * collections only; used to spot entry lists in the request.
     */
    private Map<String, EntityType> allEntities;

    public RestApiSave(
            String appId,
            String formId,
            List<Map<String, Object>> sourceDatas,
            Map<String, String> options,
            boolean isInsert) {
        this.formId = formId;
        this.appId = appId;
        // The options map is built from the parameters, so this call does not depend on the field
        // assignments below it.
        initOptions(appId, options, isInsert);
        this.sourceDatas = sourceDatas;
        this.isInsert = isInsert;
    }

    private void initOptions(String appId, Map<String, String> options, boolean isInsert) {
        if (options != null) {
            this.options = new HashMap<>(options);
        } else {
            this.options = new HashMap<>();
        }
        // These two keys always overwrite same-named caller options; importType is "new" for
        // inserts and "override" otherwise.
        this.options.put("appid", appId);
        this.options.put("importType", isInsert ? "new" : "override");
    }

    public OperationResult executeSave() {
        // The same model is refilled for each record, so each finished entity is taken out before
        // the next record is resolved.
        IDataModel model = getView().getModel();
        setModelContextVariable(model);
        // A non-null result from the import-event setup ends the whole batch before any record is
        // built.
        OperationResult initImportDataEventResult = ImportDataEventUtil.initImportDataEvent(sourceDatas, model, options,
                dataConvertOrder);
        if (initImportDataEventResult != null) {
            return initImportDataEventResult;
        }
        List<DynamicObject> billObjs = new ArrayList<>(sourceDatas.size());

        OperationResult result = new OperationResult();
        List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
        int len = sourceDatas.size();
        for (int i = 0; i < len; i++) {
            Map<String, Object> sourceData = sourceDatas.get(i);
            // resolve leaves the record's entity in the model and reports its errors on the
            // returned info; a non-empty message marks the record as failed. Example: with three
            // records where the second fails, one error titled for group 2 is collected.
            OperateErrorInfo operateInfo = resolve(model, sourceData, isInsert, i, null);
            if (StringUtil.isNotEmpty(operateInfo.getMessage())) {
                allErrorInfo.add(operateInfo);
                result.setSuccess(false);
            } else {
                billObjs.add(model.getDataEntity(true));
            }
        }
        // All-or-nothing: one failed record means no record is saved in this path.
        if (!result.isSuccess()) {
            return result;
        }

        // A single save operation covers all entities, with the request options plus the fixed
        // flags from getOperateOption.
        result = OperationServiceHelper.executeOperate("save", model.getDataEntityType().getName(),
                billObjs.toArray(new DynamicObject[billObjs.size()]), getOperateOption());
        return result;
    }

    /**
     * Unlike executeSave, outcomes are tracked per record in resultMap, keyed by the record's id,
     * and failed records are left out of the save instead of stopping it.
     */
    public OpenApiV3SaveResult executeSave2() {
        IDataModel model = getView().getModel();
        setModelContextVariable(model);
        Map<Object, OpenApiV3SaveItemResult> resultMap = new LinkedHashMap<>(sourceDatas.size());
        // Fills resultMap; whether each entry is marked successful decides which records get
        // resolved.
        ImportDataEventUtil.initImportDataEvent(sourceDatas, model, resultMap, options, dataConvertOrder);
        List<DynamicObject> billObjs = getDynamicObjects(model, resultMap);

        OperationResult operationResult = OperationServiceHelper.executeOperate("save", model.getDataEntityType().getName(),
                billObjs.toArray(new DynamicObject[billObjs.size()]), getOperateOption());
        // Merges the save operation's outcome into the per-record results already collected.
        return HandleSaveResultUtil.handle(operationResult, resultMap);
    }

    private List<DynamicObject> getDynamicObjects(IDataModel model, Map<Object, OpenApiV3SaveItemResult> resultMap) {
        int size = sourceDatas.size();
        List<DynamicObject> billObjs = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            Map<String, Object> sourceData = sourceDatas.get(i);
            // Records without an "id" are never resolved or saved in this path.
            Object id = sourceData.get("id");
            if (id != null) {
                OpenApiV3SaveItemResult itemResult = resultMap.get(id);
                // Only records still marked successful after the event setup are built.
                if (itemResult.isSuccess()) {
                    OperateErrorInfo operateInfo = resolve(model, sourceData, isInsert, i, itemResult);
                    DynamicObject dataEntity = model.getDataEntity(true);
                    Object pkValue = dataEntity.getPkValue();
                    if (StringUtil.isNotEmpty(operateInfo.getMessage())) {
                        itemResult.setSuccess(false);
                    } else if (!id.equals(pkValue)) {
                        throw new KDException(new ErrorCode(null, String.format(
                                ResManager.loadKDString("检测到导入事件插件修改了原报文中单据主键id，API不支持此导入场景。",
                                        "RestApiSave_4", "bos-open-service"), pkValue)));
                    } else {
                        billObjs.add(dataEntity);
                    }
                }
            }
        }
        return billObjs;
    }

    private OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        // Only String values are forwarded as variables; other values in options are skipped here.
        for (Map.Entry<String, Object> entry : options.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                option.setVariableValue(entry.getKey(), (String) value);
            }
        }
        // Set after the loop, so these fixed variables win over any same-named request option.
        option.setVariableValue("strictvalidation", OptionsUtil.getStrictValidation(options));
        option.setVariableValue("ignorewarn", "true");
        option.setVariableValue("ignoreinteraction", "true");
        option.setVariableValue("webapitag_of_datasource", "true");
        option.setVariableValue("isStrict", "true");
        option.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", "true");
        return option;
    }

    private void setModelContextVariable(IDataModel model) {
        // Set once on the shared model before any record is created or loaded, so these flags hold
        // for every record of the batch.
        model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
        model.putContextVariable("fireAfterCreateNewData", OptionsUtil.fireAfterCreateNewData(options));
        model.putContextVariable("fireFieldControlRule", OptionsUtil.fireFieldControlRule(options));
        model.putContextVariable("checkApiImportBasedataRule", OptionsUtil.isNeedCheckApiImportBasedataRule(options));
    }

    /**
     * 准备dataEntity对象
     *
     * @param model        模型
     * @param sourceData   数据
     * @param insert       是否为新增
     * @param initializer  初始化器
     */
    private void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean insert, Supplier<OperationResult> initializer) {
        // Insert always creates a new bill; otherwise the append-entry-rows option picks between
        // the two ways of loading the existing bill.
        if (insert) {
            initInsertModel(model, initializer);
        } else if (OptionsUtil.isAppendEntryRows(options)) {
            initAppendEntryRowsModel(model, sourceData, initializer);
        } else {
            initUpdateModel(model, sourceData, initializer);
        }
    }

    private void initAppendEntryRowsModel(IDataModel model, Map<String, Object> sourceData,
                                          Supplier<OperationResult> initializer) {
        boolean shouldFire = OptionsUtil.firePropChangedOnAdd(options);
        // Set before the load in both branches below.
        model.putContextVariable("MODEL_INIT_LOADHEADONLY", Boolean.TRUE);
        // Here firing follows firePropChangedOnAdd, not isFirePropChanged as in a plain update.
        if (shouldFire) {
            initUpdateModel(model, sourceData.get("id"), initializer);
        } else {
            // Wrapping the load in beginInit and endInit is the path taken when events are not to
            // fire.
            model.beginInit();
            initUpdateModel(model, sourceData.get("id"), initializer);
            model.endInit();
        }
    }

    /**
     * 加载已有单据，根据参数判断是否触发属性变化事件
     *
     * @param model       模型
     * @param sourceData  请求体中的分组数据
     * @param initializer 初始化器
     */
    private void initUpdateModel(IDataModel model, Map<String, Object> sourceData, Supplier<OperationResult> initializer) {
        // The record's "id" is the key used to load the existing bill; the option only chooses
        // whether the load is wrapped in beginInit and endInit.
        boolean shouldFire = OptionsUtil.isFirePropChanged(options);
        if (shouldFire) {
            initUpdateModel(model, sourceData.get("id"), initializer);
        } else {
            model.beginInit();
            initUpdateModel(model, sourceData.get("id"), initializer);
            model.endInit();
        }
    }

    /**
     * 新增单据体,根据参数判断是否触发beforePropertyChanged,AfterPropertyChanged
     *
     * @param model AbstractDataModel
     */
    private void initInsertModel(IDataModel model, Supplier<OperationResult> initializer) {
        boolean shouldFire = OptionsUtil.firePropChangedOnAdd(options);
        if (shouldFire) {
            // The initializer is handed to the model, which calls it to fill the new bill from the
            // request.
            model.createNewData(getBlankDataEntity(model), initializer);
        } else {
            model.beginInit();
            model.createNewData(getBlankDataEntity(model), initializer);
            model.endInit();
        }
    }

    private Object getBlankDataEntity(IDataModel model) {
        // First use looks up the shared cache for this entity, org and user.
        if (blankDataEntity == null) {
            blankDataEntity = ApiServiceLocalCache
                    .getBlankDataEntity(model.getDataEntityType().getName(),
                            String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId());
        }
        // A template whose entity-type version differs from the model's is dropped and rebuilt, so
        // a changed metadata layout is never reused.
        if (blankDataEntity != null && !StringUtils.equals(blankDataEntity.getDataEntityType().getVersion(), model.getDataEntityType().getVersion())) {
            blankDataEntity = null;
        }
        if (blankDataEntity != null) {
            // 处理单据日期的值，让每次新增单据都会使用当前时间
            IDataEntityType dt = blankDataEntity.getDataEntityType();
            // Only the first CreateDateProp found is set; the loop stops after it.
            for (IDataEntityProperty property : dt.getProperties()) {
                if (property instanceof CreateDateProp) {
                    property.setValue(blankDataEntity, new Date());
                    break;
                }
            }

            // A clone is returned so request data never lands in the cached template.
            return OrmUtils.clone(blankDataEntity, false, true);
        } else {
            // Builds the template from an empty bill created with events suppressed, caches the
            // model's entity itself, and keeps it in the field for later records.
            model.beginInit();
            model.createNewData();
            model.endInit();
            blankDataEntity = model.getDataEntity();
            ApiServiceLocalCache
                    .putBlankDataEntity(model.getDataEntityType().getName(),
                            String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId(), blankDataEntity);

            return OrmUtils.clone(blankDataEntity, false, true);
        }
    }

    /**
     * load 数据之后做处理
     *
     * @param model    AbstractDataModel
     * @param pkId     单据ID
     * @param initializer 初始化器
     */
    private void initUpdateModel(IDataModel model, Object pkId, Supplier<OperationResult> initializer) {
        ((IBillModel) model).load(pkId, () -> {
            // Runs after the bill is loaded and before the initializer; any failure result
            // returned here means the request data is never applied.
            OperationResult result = new OperationResult();
            // When only new bills are allowed, finding an existing bill by id is an error; the
            // message names "id" as the key used.
            if (OptionsUtil.isOnlyNew(options)) {
                result.setSuccess(false);
                String key = "id";
                result.setMessage(String.format(
                        ResManager.loadKDString("通过候选键%s或ID查找到数据已存在,不能新增",
                                "AbstractSaveService_4", "bos-open-service"), key));
                return result;
            }

            // Status checks apply only when the bill has a status field that is stored in the
            // database.
            BillEntityType dt = (BillEntityType) model.getDataEntityType();
            String billStatusKey = dt.getBillStatus();
            if (StringUtils.isNotBlank(billStatusKey)
                    && !dt.getProperty(billStatusKey).isDbIgnore()) {
                Object status = model.getValue(billStatusKey);
                // Submitted bills are refused, except a "gl_voucher" whose check-status option is
                // "false".
                if (BillStatus.B.name().equals(status)) { // 已提交
                    if (dt.getName().equals("gl_voucher") && OptionsUtil.isCheckStatus(options).equals("false")) {
                        return initializer.get();
                    }
                    result.setSuccess(false);
                    result.setMessage(String.format(
                            ResManager.loadKDString("%s状态下的单据不允许修改", "SaveService_0",
                                    "bos-open-service"),
                            getStatusCaption(dt, billStatusKey, BillStatus.B)));
                    return result;
                } else if (BillStatus.C.name().equals(status)) { // 已审核
                    // Without the rmStatusControl option, an audited bill may still be overwritten
                    // when its status default is already audited. A multi-version basedata may
                    // also be overwritten when its key equals its master id and it has createorg
                    // and ctrlstrategy properties. Example: pkId 100 with masterid 100 and both
                    // properties allows the update; masterid 90 refuses it.
                    if (StringUtil.isEmpty(OptionsUtil.isRmStatusControl(options))) {
                        boolean isDefaultAudit =
                                BillStatus.C.name().equals(((FieldProp) dt.getProperty(billStatusKey)).getDefValue());
                        boolean allowOverrideAudit = isDefaultAudit;
                        // 对于多版本模型，比较当前版本主键和主版本主键。如果相同，认为当前是主版本。
                        if (!isDefaultAudit && (dt instanceof BasedataEntityType)) {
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
                                    ResManager.loadKDString("%s状态下的单据不允许修改",
                                            "SaveService_0", "bos-open-service"),
                                    getStatusCaption(dt, billStatusKey, BillStatus.C)));
                            return result;
                        }
                    } else {
                        // With the option present, only the value "false" refuses audited bills;
                        // any other value lets them through.
                        if ("false".equals(OptionsUtil.isRmStatusControl(options))) {
                            result.setSuccess(false);
                            result.setMessage(String.format(
                                    ResManager.loadKDString("%s状态下的单据不允许修改",
                                            "SaveService_0", "bos-open-service"),
                                    getStatusCaption(dt, billStatusKey, BillStatus.C)));
                            return result;
                        }
                    }
                }

            }

            // Any other status, or a bill without a stored status field, goes straight to the
            // initializer.
            return initializer.get();
        });
    }

    private OperateErrorInfo resolve(IDataModel model, Map<String, Object> sourceData, boolean insert, int index,
                                     OpenApiV3SaveItemResult result) {
        OperateErrorInfo operateInfo = new OperateErrorInfo();
        // The title uses the 1-based group number, so index 0 is reported as group 1.
        operateInfo.setTitle(String
                .format(ResManager.loadKDString("第%1$s组数据：", "RestApiSave_0", "bos-open-service"), index + 1));

        List<String> errorMsgs = new ArrayList<>();
        // Only KDBizException is caught here; any other exception propagates and ends the whole
        // batch.
        try {
            Supplier<OperationResult> initializer = getOperationResultSupplier(model, sourceData);
            prepareDataEntity(model, sourceData, insert, initializer);


        } catch (KDBizException e) {
            handleErrorMsgs(index, e, errorMsgs, operateInfo, result);

        }
        return operateInfo;
    }


    /**
     * 构造给Model赋值的初始化器
     *
     * @param model      模型
     * @param sourceData 请求体中的分组数据
     * @return 初始化器
     */
    private Supplier<OperationResult> getOperationResultSupplier(IDataModel model, Map<String, Object> sourceData) {
        // The supplier runs later, inside createNewData or the load callback, so it sees the model
        // already holding the blank clone or the loaded bill.
        Supplier<OperationResult> initializer = () -> {
            // Errors found before conversion are keyed 0, the key also used for bill-level plugin
            // messages.
            Map<Integer, List<String>> optionval = new HashMap<>();
            List<String> errMsgs = new ArrayList<>(2);
            optionval.put(0, errMsgs);
            FormatConverter formatConverter = new FormatConverter();
            // FormatConverter rewrites sourceData in place before any checks read it.
            formatConverter.replaceParamData(sourceData, model.getDataEntityType().getName());
            if (formatConverter.geterrorInfos() != null && !formatConverter.geterrorInfos().isEmpty()) {
                errMsgs.addAll(formatConverter.geterrorInfos());
            }
            // 检测分录Id 是否重复，是否存在
            checkEntries(model, sourceData, "", 0, errMsgs);
            // Any format or entry-id error stops the record here, before the converter or plugins
            // see it.
            if (!errMsgs.isEmpty()) {
                return buildInitResult(optionval);
            }
            OperateDataConverter convert = getDataConverter(model);
            // Must run before conversion: it tells the converter whether this is a modification
            // and may write a generated key back into sourceData.
            setPkValue(model, sourceData, convert);

            convert.setDataConvertOrder(dataConvertOrder);
            // Set while the entity is filled and removed only after the last step below.
            model.putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
            Map<Integer, List<String>> contextErrorMap = convert.getContextErrorInfo();
            boolean fireAfterImportData = OptionsUtil.isFireAfterImportData(options);

            // 获取打开实体事件提供者，判断是否需要触发beforeImportData、afterImportData事件
            ModelEventProxy eventProxy = convert.getModelEventProxy();
            BeforeImportDataEventArgs eventArgs = null;
            // The before event fires only when a plugin proxy exists and the import-init option is
            // on; its checkImportable flag is passed to the converter.
            if (eventProxy != null && OptionsUtil.isImportInit(options)) {
                eventArgs = new BeforeImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                eventProxy.fireBeforeImportData(eventArgs);
                convert.setCheckImportable(eventArgs.isCheckImportable());
            }

            // A plugin cancellation ends the record with its messages merged into the converter's
            // error map.
            if (eventArgs != null && eventArgs.isCancel()) {
                mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
                return buildInitResult(contextErrorMap);
            }
            // AfterImportData needs both the option and the before event's consent, so without a
            // before event it never fires.
            fireAfterImportData = fireAfterImportData && eventArgs != null && eventArgs.isFireAfterImportData();

            // 处理OverrideEntry
            handleOverrideEntry(convert);

            // The flag is written into the request map itself as the string "false", so the
            // converter reads it with the data.
            if (!OptionsUtil.isCheckEntryId(options)) {
                // 不校验分录ID
                sourceData.put("isCheckEntryId", "false");
            }
            // Order matters: basedata values are filtered, their keys cached, then complex
            // properties converted into the model entity at row 0.
            convert.filterBasedatas(sourceData, model.getDataEntity(), 0);
            convert.cacheBasedataPKIds();  // 基础资料PK缓存
            convert.convertComplexProperty(sourceData, model.getDataEntity(), 0);

            // 转换过程中没有异常错误信息,且fireAfterImportData为true,就触发AfterImportData事件
            boolean errorOccurred = sourceData.get("_ERROR_DATA_") != null;
            if (OptionsUtil.isImportInit(options) && !errorOccurred && eventProxy != null && fireAfterImportData) {
                ImportDataEventArgs importDataEventArgs =
                        new ImportDataEventArgs(model, sourceData, convert.getBasePKs(), options);
                eventProxy.fireAfterImportData(importDataEventArgs);
                if (importDataEventArgs.isCancel()) {
                    mergeCancelMessages(importDataEventArgs.getCancelMessages(), contextErrorMap);

                    return buildInitResult(contextErrorMap);
                }
            }
            // 数据填充完毕，清除所有空行
            model.clearNoDataRow();
            // 创建完单据对象，后续操作中允许重新加载数据模型
            model.removeContextVariable("IGNORE_RELOADDATAMODEL");

            // A conversion error forces failure even when the error map is empty, which gives a
            // failed result with no message.
            OperationResult initResult = buildInitResult(contextErrorMap);
            if (errorOccurred) {
                initResult.setSuccess(false);
            }
            return initResult;
        };
        return initializer;
    }


    /**
     * Recursion goes one level deep: entries inside a top-level entry row are checked against that
     * row, found by the model index of its id, and go no further since parentEntryKey is then set.
     * Example: entry "e" with ids [5, 5] yields one not-unique error for the second 5.
     */
    private void checkEntries(IDataModel model, Map<String, Object> sourceData,  String parentEntryKey, int parentIndex, List<String> errMsgs) {
        Map<String, EntityType> allEntities = getAllEntities();

        for (Map.Entry<String, Object> sourceDataEntry : sourceData.entrySet()) {
            String curEntrykey = sourceDataEntry.getKey();
            Object value = sourceDataEntry.getValue();
            if (!(value instanceof List) || !allEntities.containsKey(curEntrykey)) {
                continue;
            }

            List<Map<String, Object>> entryList = (List<Map<String, Object>>) value;
            Map<Object, Integer> entryIdsFromModel = getEntryIdsFromModel(model, curEntrykey, parentEntryKey, parentIndex);
            Set<Object> idSet = new HashSet<>(entryList.size());
            for (Map<String, Object> entry : entryList) {
                Object id = entry.get("id");
                // A missing id is an error only when existence checks apply; otherwise the row is
                // skipped without error.
                if (id == null) {
                    if (isNeedCheckEntryIdExist()) {
                        errMsgs.add(String.format(ResManager.loadKDString("分录%1$s的id不能为空", "RestApiSave_1", "bos-open-service"), curEntrykey));
                    }
                    continue;
                }
                // Duplicate ids are reported in every mode.
                if (!idSet.add(id)) {
                    errMsgs.add(String.format(ResManager.loadKDString("分录%1$s的id:%2$s 在请求体中不唯一", "RestApiSave_2", "bos-open-service"), curEntrykey, id));
                    continue;
                }
                // Rows whose id is not in the model are never searched for nested entries.
                if (!entryIdsFromModel.containsKey(id)) {
                    if (isNeedCheckEntryIdExist()) {
                        errMsgs.add(String.format(ResManager.loadKDString("分录%1$s的id:%2$s 对应的数据不存在", "RestApiSave_3", "bos-open-service"), curEntrykey, id));
                    }
                    continue;
                }
                if (StringUtil.isEmpty(parentEntryKey)) {
                    int index = entryIdsFromModel.get(id);
                    checkEntries(model, entry, curEntrykey, index, errMsgs);
                }
            }
        }
    }

    private boolean isNeedCheckEntryIdExist() {
        // Existence checks apply only to a plain update: not insert, not OverrideEntry, not
        // appending entry rows.
        return !isInsert && !OptionsUtil.isOverrideEntry(options) && !OptionsUtil.isAppendEntryRows(options);
    }

    private Map<String, EntityType> getAllEntities() {
        if (allEntities == null) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
            allEntities = entityType.getAllEntities();
            // The map is keyed by entity name, so removing formId leaves only entries; the result
            // is kept for the instance's lifetime.
            allEntities.remove(formId); // 把单据头移除
        }
        return allEntities;
    }

    private Map<Object, Integer> getEntryIdsFromModel(IDataModel model, String curEntrykey, String preEntryKey, int parentIndex) {
        // Maps each row's key to its position in the collection; if two rows share a key, the
        // later index wins.
        Map<Object, Integer> idToIndexMap = new HashMap<>();
        if (StringUtil.isEmpty(preEntryKey)) {
            DynamicObjectCollection collection = model.getDataEntity(true).getDynamicObjectCollection(curEntrykey);
            for (int i = 0; i < collection.size(); i++) {
                idToIndexMap.put(collection.get(i).getPkValue(), i);
            }
        } else {
            // The parent row is taken by index from the model's top-level entry list.
            DynamicObject parentObject = model.getEntryEntity(preEntryKey).get(parentIndex);
            DynamicObjectCollection collection = parentObject.getDynamicObjectCollection(curEntrykey);
            for (int i = 0; i < collection.size(); i++) {
                idToIndexMap.put(collection.get(i).getPkValue(), i);
            }
        }
        return idToIndexMap;
    }

    /**
     * 设置PK值
     *
     * @param model 模型
     * @param sourceData  源数据
     * @param convert 转换数据辅助类
     */
    private void setPkValue(IDataModel model, Map<String, Object> sourceData,
                            OperateDataConverter convert) {

        PKFieldProp pkProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();
        Object pkValue = model.getDataEntity().getPkValue();

        // When the comparator does not report the key as unset, the bill already has a key and the
        // converter treats the data as a modification.
        if (!pkProp.getValueComparator().compareValue(pkValue)) {
            convert.setModify(true);
        } else {
            convert.setModify(false);
            // A key is generated only when the request has no "id": long keys use genGlobalLongId,
            // string keys genStringId, and other key types stay unset. The new value is copied
            // back into sourceData under the key's property name.
            if (sourceData.get("id") == null) {
                if (pkProp instanceof LongProp) {
                    model.getDataEntity().set(pkProp, DBServiceHelper.genGlobalLongId());
                    sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
                } else if (pkProp instanceof VarcharProp) {
                    model.getDataEntity().set(pkProp, DBServiceHelper.genStringId());
                    sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
                }
            }
        }
    }

    private void handleErrorMsgs(int index, Throwable e, List<String> errorMsgs, OperateErrorInfo operateInfo,
            OpenApiV3SaveItemResult result) {
        String eMessage = e.getMessage();
        // Messages from buildInitResult are JSON maps from index to message lists and are
        // flattened in map order, while plain text becomes one entry. Example: {"0":["a","b"]}
        // gives "[a, b]" on operateInfo and "a;b" on the V3 result.
        if (JSONObject.isValid(e.getMessage())) {
            Map<Integer, List<String>> hashMap = JSONObject.parseObject(eMessage, Map.class);
            for (Map.Entry<Integer, List<String>> listEntry : hashMap.entrySet()) {
                errorMsgs.addAll(listEntry.getValue());
            }
        } else {
            errorMsgs.add(eMessage);
        }
        operateInfo.setMessage(errorMsgs.toString());
        operateInfo.setTitle(String
                .format(ResManager.loadKDString("第%1$s组数据：", "RestApiSave_0", "bos-open-service"), index + 1));
        // Only the V3 path passes an item result; executeSave passes null and relies on
        // operateInfo alone.
        if (result != null) {
            result.setErrorMessage(String.join(";", errorMsgs));
            result.setSuccess(false);
        }
    }

    private void handleOverrideEntry(OperateDataConverter convert) {
        boolean overrideEntry = false;
        // With OverrideEntry set, a modified bill matches entry rows by primary key when it is
        // false, and a new bill matches by position. A modified bill with OverrideEntry true keeps
        // the converter's current style. Without the option, primary-key matching is used.
        if (null != options.get("OverrideEntry")) {
            overrideEntry = Boolean.parseBoolean(options.get("OverrideEntry").toString());
            if (convert.isModify() && !overrideEntry) {
                convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
            } else if (!convert.isModify()) {
                convert.setEntyRowMatchStyle(EntyRowMatchStyle.Postion);
            }
        } else {
            convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
        }
    }

    protected OperateDataConverter getDataConverter(IDataModel model) {
        if (dataConverter == null) {
            String entityNumber = model.getDataEntityType().getName();
            // Basedata caches are shared per entity number through ApiServiceLocalCache and handed
            // to the new converter.
            Map<BasedataItem, Object> cacheBasePKs = ApiServiceLocalCache.getBasePKs(entityNumber);
            Map<String, Map<Object, DynamicObject>> cacheBaseObjs = ApiServiceLocalCache.getBaseOBJs(entityNumber);
            dataConverter = new OperateDataConverter(model, cacheBasePKs, cacheBaseObjs);
            dataConverter.setHasPermResult(getHasPermOrgResult());
        } else {
            // Later records reuse the converter and its caches, resetting it for the next bill.
            dataConverter.beginNewBill(3);
        }
        return dataConverter;
    }

    private HasPermDimObjResult getHasPermOrgResult() {
        // Fetched once per instance for the current user, app and form, then reused by the
        // converter for every record.
        if (hasPermOrgResult == null) {
            PermissionService permService = ServiceFactory.getService(PermissionService.class);
            hasPermOrgResult = permService.getHasPermDimObjs(Long.parseLong(RequestContext.get().getUserId()), appId,
                    formId, "47150e89000000ac");
        }
        return hasPermOrgResult;
    }

    private void mergeCancelMessages(Map<Integer, List<String>> cancelMessages,
                                     Map<Integer, List<String>> contextErrorMap) {
        // With no plugin messages, a generic cancellation message replaces whatever list key 0
        // held; otherwise the plugin lists are appended under their own keys.
        if (!cancelMessages.isEmpty()) {
            for (Map.Entry<Integer, List<String>> entry : cancelMessages.entrySet()) {
                List<String> errlist = contextErrorMap.get(entry.getKey());
                if (errlist == null) {
                    errlist = new ArrayList<>();
                    contextErrorMap.put(entry.getKey(), errlist);
                }
                errlist.addAll(entry.getValue());
            }
        } else {
            contextErrorMap.put(0, Collections.singletonList(
                    ResManager.loadKDString("插件取消引入本单", "AbstractSave_0", "bos-entity-business")));
        }
    }

    private OperationResult buildInitResult(Map<Integer, List<String>> contextErrorMap) {
        OperationResult initResult = new OperationResult();
        // An empty map leaves the result at its default state with no message.
        if (!contextErrorMap.isEmpty()) {
            initResult.setSuccess(false);
            initResult.setMessage(JSONObject.toJSONString(contextErrorMap));
        }
        return initResult;
    }

    private IFormView getView() {
        if (view == null) {
            cerateView();
        }
        return view;
    }

    private void cerateView() {
        // The view is created for the web API from a parameter holding only formId, then
        // initialised with that same parameter.
        FormShowParameter parameter = createShowParameter();
        view = parameter.createViewForWebApi();
        view.initialize(parameter);
    }

    public void releasePageCache() {
        // Does nothing when no view was created.
        if (view != null) {
            IFormController controller = view.getService(IFormController.class);
            if (controller instanceof FormController) {
                ((FormController) controller).release(null);
            }
        }
    }

    private FormShowParameter createShowParameter() {
        Map<String, Object> mapParam = new HashMap<String, Object>();
        mapParam.put("formId", formId);
        return FormShowParameter.createFormShowParameter(mapParam);
    }

    private Object getStatusCaption(BillEntityType dt, String billStatusKey, BillStatus status) {
        BillStatusProp statusProp = (BillStatusProp) dt.getProperty(billStatusKey);
        // Returns the combo caption whose value matches the status name, falling back to the
        // status value when none matches.
        for (ValueMapItem item : statusProp.getComboItems()) {
            if (status.name().equals(item.getValue())) {
                return item.getName();
            }
        }
        return status.getValue();
    }

    private boolean isHashCtrlStrategy(BillEntityType dt) {
        // Only the presence of both properties is checked, not their values.
        return dt.getProperty("createorg") != null && dt.getProperty("ctrlstrategy") != null;
    }
}
