/*
 * Saves a batch of open-API records into one form. Each incoming record map is loaded into a data
 * entity on a web-API form view, and conversion errors are collected per record. The configured
 * operation, or chain of operations, then runs on the converted entities, and its errors are
 * merged back into one result item per record. Callers call initialize, then preExecute, then a
 * subclass's execute, which can use classifyByKey to split records into inserts and updates and
 * pass each group to executeSave. The option maps filled in preExecute steer import type, forced
 * submit or audit, multi-operation chains, event firing and entry-row matching, while the view,
 * blank entity, data converter and permission result are built once and reused.
 */
package kd.bos.openapi.service.save.service.upper;

import com.alibaba.fastjson.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.operate.webapi.EntyRowMatchStyle;
import kd.bos.form.operate.webapi.OperateDataConverter;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormController;
import kd.bos.mvc.form.IFormController;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.save.service.convert.FormatConverter;
import kd.bos.openapi.service.save.service.util.OptionsUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * P is the plugin type carried by the save parameter. Subclasses supply the overall execute flow,
 * the operate option, and prepareDataEntity, which loads or creates the entity for one record.
 */
public abstract class AbstractSaveService<P extends ApiPlugin> {
	private static final Log log = LogFactory.getLog(AbstractSaveService.class);
	/**
	 * These three separators build the comparison strings in entryVals. A stored entry row at
	 * index 2 with pk 100 and key seq=5 becomes "2$100:seq=5". Matching compares only the text
	 * after the first ':' with the key string built from the incoming row.
	 */
	private static final char PKKEYVALUESPLIT = ':'; // 主键字段和唯匹配关键字段的分隔符
	private static final char INDEXPKSPLIT = '$'; // 行号和主键字段的分隔符
	private static final String KEYVALUESPLIT = "="; // 字段和关键字段值的分隔符
	/**
	 * Resource project name passed to ResManager for this class's localized messages.
	 */
	private static final String BOS_OPEN_SERVICE = "bos-open-service";

	/**
	 * Set in initialize and read throughout. Its key map has a "$" entry listing head candidate
	 * keys, plus entry names and "entry.subentry" names listing the key fields for those levels.
	 */
	protected ApiSaveParam<P> param;
	/**
	 * Filled in preExecute from the save parameter's option list, plus an "appid" entry. The flag
	 * getters compare its values to the exact strings "true", "false", "new" or "override", so
	 * other value types never match.
	 */
	private Map<String, Object> options = new HashMap<>();

	public Map<String, Object> getUserOptions() {
		return userOptions;
	}

	/**
	 * Filled in preExecute from the save parameter's user options. For isImportInit its value
	 * outranks options, while for isForcedaudit options win.
	 */
	private Map<String, Object> userOptions = new HashMap<>();
	/**
	 * Created on first use by getView and then reused for every record, so all records share one
	 * model.
	 */
	private IFormView view;
	private String formId;
	/**
	 * Cached template of a freshly created entity; getBlankDataEntity hands out clones of it.
	 */
	private DynamicObject blankDataEntity;
	/**
	 * Built on the first getDataConverter call and reset per record through beginNewBill.
	 */
	private OperateDataConverter dataConverter;
	/**
	 * Computed once per service instance by getHasPermOrgResult and given to the data converter.
	 */
	private HasPermDimObjResult hasPermOrgResult;

	/**
	 * True only when importType is exactly "override"; in that mode records classified as inserts,
	 * and entry rows not matched by key, are reported as errors.
	 */
	boolean isOnlyOverride() {
		// 仅覆盖已有数据（importType=override）
		return options != null && this.options.get("importType") != null
				&& this.options.get("importType").equals("override");
	}

	/**
	 * True only when importType is exactly "new"; such records must not match stored data, and
	 * entry matching plus the id conflict check are skipped.
	 */
	boolean isOnlyNew() {
		// 仅新增数据（importType=new）
		return options != null && this.options.get("importType") != null && this.options.get("importType").equals("new");
	}

	public boolean getIsOnlyNew() {
		return isOnlyNew();
	}

	/**
	 * Any value other than the string "true", or no value at all, yields false.
	 */
	protected boolean isMutex_ignoremodify() {
		if (null != options && options.size() > 0 && null != options.get("mutex_ignoremodify")) {
			return options.get("mutex_ignoremodify").equals("true");
		}
		return false;
	}

	/**
	 * Defaults to true. A userOptions value replaces an options value, so options "true" with
	 * userOptions "false" gives false. It gates the init, before-import and after-import plugin
	 * events.
	 */
	boolean isImportInit() {
		boolean falg = true;
		if (null != options && options.size() > 0 && null != options.get("is_importinit")) {
			falg = options.get("is_importinit").equals("true");
		}
		if (null != userOptions && userOptions.size() > 0 && null != userOptions.get("is_importinit")) {
			falg = userOptions.get("is_importinit").equals("true");
		}
		return falg;
	}

	/**
	 * Defaults to true; only the string "true" keeps it on once the user option is set. When off,
	 * entry rows are not matched by key and the converter is told not to check entry ids.
	 */
	boolean isCheckEntryId() {
		if (null != userOptions && userOptions.size() > 0 && null != userOptions.get("is_checkentryid")) {
			return userOptions.get("is_checkentryid").equals("true");
		}
		return true;
	}

	/**
	 * Returns "" when unset, so callers can tell "unset" from "false". Any set value other than
	 * "true" gives "false".
	 */
	protected String isRmStatusControl() {
		String falg = "";
		if (null != userOptions && userOptions.size() > 0 && null != userOptions.get("rmStatusControl")) {
			falg = userOptions.get("rmStatusControl").equals("true") ? "true" : "false";
		}
		return falg;
	}

	/**
	 * Returns "" when unset. Only the exact string "false" gives "false"; any other set value
	 * gives "true".
	 */
	protected String isCheckStatus() {
		String falg = "";
		if (null != userOptions && userOptions.size() > 0 && null != userOptions.get("isCheckStatus")) {
			falg = userOptions.get("isCheckStatus").equals("false") ? "false" : "true";
		}
		return falg;
	}

	/**
	 * Defaults to true; once set, only "true" keeps it on. The result is put into the model
	 * context by setModelContextVariable.
	 */
	boolean fireAfterCreateNewData() {
        // 默认true
		if (null != userOptions && userOptions.size() > 0 && null != userOptions.get("fireAfterCreateNewData")) {
			return userOptions.get("fireAfterCreateNewData").equals("true");
		}
		return true;
	}

	/**
	 * Forced audit makes getOperationNumber return "submit" and makes executeSave run "audit" on
	 * the submitted ids.
	 */
	boolean isForcedaudit() {
		// options 参数优先于 userOptions
		if (null != this.options && this.options.size() > 0 && null != this.options.get("forcedAudit")) {
			return this.options.get("forcedAudit").equals("true");
		}
		if (null != this.userOptions && this.userOptions.size() > 0 && null != this.userOptions.get("forcedAudit")) {
			return this.userOptions.get("forcedAudit").equals("true");
		}
		return false;
	}

	/**
	 * Splits a comma list such as "save,submit,audit" into three operations that executeSave runs
	 * in order. Returns null when absent; it is split again on every call.
	 */
	String[] getMutiOp() {
		if (null != this.options && this.options.size() > 0 && null != this.options.get("multiOps")) {
			return this.options.get("multiOps").toString().split(",");
		}
		return null;
	}

	/**
	 * Defaults to true; only the exact string "false" turns field control rules off.
	 */
	boolean fireFieldControlRule() {
		if (null != userOptions && userOptions.size() > 0 && null != userOptions.get("fireFieldControlRule")) {
			return !userOptions.get("fireFieldControlRule").equals("false");
		}
		return true;
	}

    /**
     * 是否检查开放接口引入基础资料的规则
     * @return true是, false不是
     */
	boolean isNeedCheckApiImportBasedataRule() {
		// Read from options only. It is false when options are empty or the value is anything
		// other than "true".
		if (options != null && !options.isEmpty()) {
			return "true".equals(options.get("checkApiImportBasedataRule"));
		}
		return false;
	}

	/**
	 * 记录表单ID和参数，并创建视图
	 */
	public void initialize(ApiSaveParam param) {
		// Must run before any other method, because the view, the permission query and the
		// bill-number query all use formId.
		this.formId = param.getFormId();
		this.param = param;
		// Builds the view and its model now, so later lazy calls find it ready.
		getView();
	}

	/*
	 * 记录源数据的行号，便于返回结果时对应
	 */
	public void preExecute() {
		// 数据预处理
        var i = 0;
		// _index_ is the zero-based position in the request list. It later becomes the bill index
		// and the key into the conversion error map, so it must be set before executeSave.
		for (var objectMap : param.getDataList()) {
			objectMap.put("_index_", i++);
			objectMap.put("rowNum", objectMap.get("_index_"));
		}
		if (this.param.getSaveParam() != null) {
			if(this.param.getSaveParam().getOption() != null) {
				for (var item : this.param.getSaveParam().getOption()) {
					// Values are stored exactly as received; the flag getters only match them when
					// they are the expected strings.
					this.options.put(item.getKey(), item.getValues());
				}
				if (this.options.containsKey("importType")) {
					// Also stored under the lower-case name "importtype", so readers of either
					// spelling see the same value.
					this.options.put("importtype", options.get("importType"));
				}
			}
			if(this.param.getSaveParam().getUserOptions() != null) {
				for (var item : this.param.getSaveParam().getUserOptions()) {
					this.userOptions.put(item.getKey(), item.getValues());
				}
			}
		}
		// Always written, and it is an empty string when no API request context is present.
		this.options.put("appid", getApiAppId());
	}

	public abstract ApiSaveResult execute();

	/**
	 * Creates the view on first use and then returns the same instance.
	 */
	protected IFormView getView() {
		if(view == null) {
			cerateView();
		}
		return this.view;
	}

	private void cerateView() {
		FormShowParameter parameter = createShowParameter();
		// The show parameter carries only formId. The view is created for web-API use and then
		// initialized with that same parameter.
		view = parameter.createViewForWebApi();
		view.initialize(parameter);
	}

	/**
	 * Does nothing when no view was built. Otherwise it releases the view's FormController so page
	 * state is not left behind.
	 */
	public void releasePageCache() {
		if (this.view != null) {
			var controller = view.getService(IFormController.class);
			if (controller instanceof FormController) {
                ((FormController) controller).release(null);
            }
		}
	}

	private FormShowParameter createShowParameter() {
		Map<String, Object> mapParam = new HashMap<>();
		mapParam.put("formId", formId);
		FormShowParameter parameter = FormShowParameter.createFormShowParameter(mapParam);
		return parameter;
	}

	/**
	 * Reuses a cached blank entity keyed by entity name, organization id and user id, discarding
	 * it when its metadata version differs from the model's. Otherwise it creates new data once
	 * inside beginInit/endInit and caches that. Callers always get a clone, never the template
	 * itself.
	 */
	protected Object getBlankDataEntity(IDataModel model) {
		if (this.blankDataEntity == null) {
			blankDataEntity = ApiServiceLocalCache.getBlankDataEntity(model.getDataEntityType().getName(),
					String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId());
		}

		if (blankDataEntity != null) {
			// A version mismatch means the entity metadata changed since caching, so the stale
			// template is dropped and rebuilt below.
			if (!StringUtils.equals(this.blankDataEntity.getDataEntityType().getVersion(),
					model.getDataEntityType().getVersion())) {
				blankDataEntity = null;
			}
		}
		if (blankDataEntity != null) {
			// 将缓存数据的创建日期刷新为当前时间
            IDataEntityType dt = this.blankDataEntity.getDataEntityType();
            // Only the first CreateDateProp gets the current time, so each clone starts with a
            // fresh creation date instead of the cached one.
            for (IDataEntityProperty property : dt.getProperties()) {
                if (property instanceof CreateDateProp) {
                    property.setValue(blankDataEntity, new Date());
                    break;
                }
            }
			return OrmUtils.clone(blankDataEntity, false, true);
		} else {
			// Creating inside beginInit/endInit builds the default data as initialization rather
			// than as user edits.
			model.beginInit();
			model.createNewData();
			model.endInit();
			// The live model entity becomes the template, both locally and in the shared cache;
			// only clones leave this method.
			this.blankDataEntity = model.getDataEntity();
			ApiServiceLocalCache.putBlankDataEntity(model.getDataEntityType().getName(),
					String.valueOf(RequestContext.get().getOrgId()), RequestContext.get().getUserId(),
					blankDataEntity);
			return OrmUtils.clone(blankDataEntity, false, true);
		}
	}

	/**
	 * The first call builds the converter with the shared base-data pk and object caches for this
	 * entity and the permission result. Later calls reuse it and call beginNewBill(3) so
	 * per-record state starts fresh.
	 */
	protected OperateDataConverter getDataConverter(IDataModel model) {
		if (this.dataConverter == null) {
			String entityNumber = model.getDataEntityType().getName();
            Map<BasedataItem, Object> cacheBasePKs = ApiServiceLocalCache.getBasePKs(entityNumber);
            Map<String, Map<Object, DynamicObject>> cacheBaseObjs = ApiServiceLocalCache.getBaseOBJs(entityNumber);
			dataConverter = new OperateDataConverter(model,
					cacheBasePKs,
					cacheBaseObjs);
			dataConverter.setHasPermResult(getHasPermOrgResult());
		} else {
			dataConverter.beginNewBill(3);
		}
		return dataConverter;
	}

	/**
	 * Queried once for the current user, API app id and formId, then reused by every converter
	 * this instance builds.
	 */
	public HasPermDimObjResult getHasPermOrgResult() {
		if (hasPermOrgResult == null) {
            PermissionService permService = ServiceFactory.getService(PermissionService.class);
			hasPermOrgResult = permService.getHasPermDimObjs(Long.parseLong(RequestContext.get().getUserId()),
					getApiAppId(), formId, "47150e89000000ac");
		}
		return hasPermOrgResult;
	}

	/**
	 * Returns "" when there is no request or no service API data in the context.
	 */
	private String getApiAppId() {
		String appId = "";
		if (ServiceApiContext.getRequest() != null && ServiceApiContext.getRequest().getServiceApiData() != null) {
			appId = ServiceApiContext.getRequest().getServiceApiData().getAppId();
		}
		return appId;
	}

	// 字段数据转换顺序，由引入初始化事件填充后交给数据转换器
	private List<String> dataConvertOrder = new ArrayList<>();

	/**
	 * resolve passes a supplier that runs the field conversion and returns an OperationResult. On
	 * failure its message is the JSON of a row-error map. resolve catches a KDBizException thrown
	 * from this call and parses a JSON message back into row messages.
	 */
	protected abstract void prepareDataEntity(IDataModel model, Map<String, Object> sourceData, boolean inserts,
                                              Supplier<OperationResult> initializer);

	// 根据传入的数据生成新数据，并更新到数据库
	protected List<ApiSaveItemData> executeSave(List<Map<String, Object>> sourceDatas, boolean isInsert) {
		List<DynamicObject> billObjs = new ArrayList<>();

		// The model comes from the shared view, so every record in this call reuses one model
		// whose context flags are set here.
		final IDataModel model = setModelContextVariable();

        var eventProxy = model.getService(ModelEventProxy.class);
		// The init-import event runs once for the whole batch, and only when the model has an
		// event proxy and import init is on.
		if (eventProxy != null && this.isImportInit()) {
            var initImportDataEventArgs = new InitImportDataEventArgs(model, sourceDatas, options, dataConvertOrder);
			eventProxy.fireInitImportData(initImportDataEventArgs);
            var initResults = new ArrayList<ApiSaveItemData>();

			for (var i = 0; i < sourceDatas.size(); i++) {
                var messages = initImportDataEventArgs.getCancelMessage(i).values();
				if (!messages.isEmpty()) {
                    var importInitResult = new ApiSaveItemData();
					importInitResult.setBillIndex(Integer.parseInt(sourceDatas.get(i).get("_index_").toString()));
					setKeys(model, importInitResult, sourceDatas.get(i));
                    var errors = new ArrayList<ApiSaveRowErrorData>();
                    var saveRowErrorData = new ApiSaveRowErrorData();
                    // A set merges messages from all lists for the row, dropping duplicates
                    // without keeping their order.
                    HashSet<String> stringSet = new HashSet<>();
					for (var message : messages) {
                        stringSet.addAll(message);
                    }
					saveRowErrorData.setRowMsg(stringSet);
					errors.add(saveRowErrorData);
					importInitResult.setErrors(errors);
					initResults.add(importInitResult);
				}
			}
			// One cancelled record stops the whole batch, and only the cancelled rows are
			// returned.
			if (!initResults.isEmpty()) {
				return initResults;
			}
		}
		// Keyed by the record's id as text. resolve fills in the id for new records when it
		// generates a primary key. setBillNo and the error merge look items up through this key
		// using the operation's pk values.
		final Map<String, ApiSaveItemData> results = new HashMap<>(sourceDatas.size());

        // One result object is shared by all records. Its success flag is reset after each
        // failure, and its error infos are keyed by _index_.
        var convertResult = SaveDataConvertResult.of(System.currentTimeMillis());
        var len = sourceDatas.size();
		for (var i = 0; i < len; i++) {
            var apiSaveData = new ApiSaveItemData();
            var sourceData = sourceDatas.get(i);
            // 主键为0视为未传入，删除id字段
            if (sourceData.get("id") != null && sourceData.get("id").equals(0L)) {
                sourceData.remove("id");
            }
            // For every entity key present in the record, zero ids are stripped from its rows and
            // from nested rows one level down.
            var entityKeys  = model.getDataEntityType().getAllEntities().keySet();
			for(var entitykey:entityKeys){
				if (sourceData.get(entitykey) != null) {
					removeId(sourceData, entitykey);
                    var entrys = (List<Map<String, Object>>) sourceData.get(entitykey);
					for (var entry : entrys) {
						for(var subkey: entityKeys){
							if (entry.get(subkey) != null) {
								removeId(entry,subkey);
							}
						}
					}
				}
			}
			// 1.参数解析,生成新值或更新值，解析结果存入errorInfos
			setKeys(model, apiSaveData, sourceData);

			resolve(model, sourceData, isInsert, convertResult, apiSaveData);

            // The key is read after resolve, so a generated primary key is already in the record.
            var pkValue = sourceData.getOrDefault("id", new Object()).toString();
            var index = Integer.parseInt(sourceData.get("_index_").toString());
			apiSaveData.setBillIndex(index);
			results.put(pkValue, apiSaveData);

			// Only converted records join billObjs. The entity is fetched from the shared model
			// right after this record's conversion, before the next record overwrites the model.
			if (convertResult.isSuccess()) {
				apiSaveData.setBillStatus(true);
				billObjs.add(model.getDataEntity(true));
			} else {
				apiSaveData.setBillStatus(false);
				// The error was stored by resolve under this same _index_.
				apiSaveData.getErrors().add(convertResult.getErrorInfos().get(index));
				// 下一条重置
				convertResult.setSuccess(true);
			}
		}
		convertResult.setEndTime(System.currentTimeMillis());
		// 2.执行保存
		if (!billObjs.isEmpty()) {
			OperationResult result = null;
			List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
			// In a chain, the first operation runs on the in-memory entities and each later one on
			// the ids the previous one succeeded with. For "save,submit", submit only sees saved
			// ids, and the loop stops early once an operation succeeds with none.
			if (null != this.getMutiOp() && this.getMutiOp().length > 0) {
				OperationResult previousResult = null;
				OperateOption options = getOperateOption();
				String entityName = model.getDataEntityType().getName();
                List<Object> successPkIds = new ArrayList<>(billObjs.size());
				for (String op : this.getMutiOp()) {
					result = executeMultiOperate(op, billObjs, successPkIds, options, entityName);
					allErrorOrValidateInfo.addAll(result.getAllErrorOrValidateInfo());
					// All items are reset to failed first; setBillNo then marks only the ids this
					// operation succeeded with.
					for(Map.Entry<String, ApiSaveItemData> stringApiSaveDataEntry : results.entrySet()){
						stringApiSaveDataEntry.getValue().setBillStatus(false);
					}
					// The previous operation's result acts as a filter, so an item stays
					// successful only if its id also succeeded in that earlier step. On the first
					// step the filter is null.
					setBillNo(model, results, result, previousResult);

					previousResult = result;
					successPkIds = previousResult.getSuccessPkIds();
					if (successPkIds.size() <= 0) {
						break;
					}
				}
			} else {
				// The operation number comes from getOperationNumber, so forcedSubmit or forced
				// audit can replace the API's own operation type.
				result = OperationServiceHelper.executeOperate(this.getOperationNumber(),
						model.getDataEntityType().getName(),
						billObjs.toArray(new DynamicObject[billObjs.size()]),
						this.getOperateOption());
				allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
				for(Map.Entry<String, ApiSaveItemData> stringApiSaveDataEntry : results.entrySet()){
					stringApiSaveDataEntry.getValue().setBillStatus(false);
				}
				// Audit runs only when the submit succeeded for at least one id. Items that
				// submitted but failed audit end up failed through setBillNo's audit filter.
				if (this.isForcedaudit() && result.getSuccessPkIds().size() > 0) {
					OperationResult auditResult = doAuditOp(result, model.getDataEntityType().getName());
					allErrorOrValidateInfo.addAll(auditResult.getAllErrorOrValidateInfo());
					setBillNo(model, results, result, auditResult);
				}else{
					setBillNo(model, results, result, null);
				}
			}
			// 将操作返回的错误信息加入到对应数据的结果中
			for (IOperateInfo operateErrorInfoitem : allErrorOrValidateInfo) {
				OperateErrorInfo operateErrorInfo = (OperateErrorInfo) operateErrorInfoitem;
				ApiSaveRowErrorData saveErrorData = new ApiSaveRowErrorData();
				saveErrorData.setEntityKey(operateErrorInfo.getEntityKey());
                PKFieldProp pkProp = (PKFieldProp) model.getDataEntityType().getPrimaryKey();

				// 获取该格式ID=属性key:属性值
				if (formId.equals(operateErrorInfo.getEntityKey())) {
					saveErrorData.setKeys(null);
				} else {
					if (param.getKeyMap().get(operateErrorInfo.getEntityKey()) != null) {
						for (String entityKey : param.getKeyMap().get(operateErrorInfo.getEntityKey())) {
                            // Finds the source record whose id equals the error's pk, parsed to
                            // Long when the primary key is a LongProp. findFirst().get() requires
                            // such a record to exist.
                            Map<String, Object> objectMap = sourceDatas.stream().filter(item -> (item.get("id").equals(pkProp instanceof LongProp ? Long.valueOf(operateErrorInfo.getPkValue().toString()) : operateErrorInfo.getPkValue()))).findFirst().get();
							if (entityKey.contains(".")) {
								Object sourceBaseDataValue = this.getSourceBaseDataValue(objectMap, entityKey);
								saveErrorData.getKeys().put(entityKey, sourceBaseDataValue.toString());
							} else {
								// 可以适配不传入自定义key的场景
                                String sValue = objectMap.getOrDefault(entityKey, "").toString();
								saveErrorData.getKeys().put(entityKey, sValue);
							}
						}
					}
				}

				saveErrorData.getRowMsg().add(operateErrorInfo.getMessage());
				// The item is looked up by the pk text, so its record must be in this batch's
				// results map.
				results.get(operateErrorInfo.getPkValue().toString()).getErrors().add(saveErrorData);
			}
			// When the operation reports a general message but no per-row errors, that one message
			// object is attached to every failed item that has no errors yet.
			if (StringUtil.isNotEmpty(result.getMessage()) && CollectionUtil.isEmpty(result.getAllErrorOrValidateInfo())) {
				ApiSaveRowErrorData saveErrorData = new ApiSaveRowErrorData();
				saveErrorData.getRowMsg().add(result.getMessage());
				for (ApiSaveItemData itemData: results.values()) {
					if (!itemData.isBillStatus() && itemData.getErrors().isEmpty()) {
						itemData.getErrors().add(saveErrorData);
					}
				}
			}
		}
		// Order follows the HashMap, not the input, so callers map items back through their bill
		// index.
		return results.entrySet().stream().map(Map.Entry :: getValue).collect(Collectors.toList());
	}

	/**
	 * These flags tell the model that it is driven by the web API and whether to fire
	 * after-create, field control rules and the base-data import rule check.
	 */
	private IDataModel setModelContextVariable() {
		IDataModel model = getView().getModel();
		model.putContextVariable("MODEL_INIT_BY_WEBAPI", Boolean.TRUE);
		model.putContextVariable("fireAfterCreateNewData", fireAfterCreateNewData());
		model.putContextVariable("fireFieldControlRule", fireFieldControlRule());
		model.putContextVariable("checkApiImportBasedataRule", isNeedCheckApiImportBasedataRule());
		return model;
	}

	/**
	 * With earlier successful ids, the operation runs on those ids; otherwise it runs on the
	 * converted in-memory entities.
	 */
	private OperationResult executeMultiOperate(String op, List<DynamicObject> billObjs, List<Object> successPkIds, OperateOption options, String entityName) {
		OperationResult result;
		if (CollectionUtil.isNotEmpty(successPkIds)) {
			result = OperationServiceHelper.executeOperate(op,
					entityName,
					successPkIds.toArray(),
					options);
		} else {
			result = OperationServiceHelper.executeOperate(op, entityName,
					billObjs.toArray(new DynamicObject[billObjs.size()]),
					options);
		}
		return result;
	}

	/**
	 * Fills the item's id and head candidate key values, only for bill entity types. A missing or
	 * null id becomes "". Dotted keys such as "customer.number" are read through the nested map,
	 * and missing plain keys become "".
	 */
	private void setKeys(IDataModel model, ApiSaveItemData apiSaveData, Map<String, Object> sourceData) {
		final Object id = sourceData.getOrDefault("id", "");
		final var pkValue = Optional.ofNullable(id).orElse("").toString();
		if(model.getDataEntityType() instanceof BillEntityType) {
			apiSaveData.setId(pkValue);
            for (String key : param.getKeyMap().get(String.valueOf(INDEXPKSPLIT))) {
                if (key.contains(".")) {
                    Object sourceBaseDataValue = this.getSourceBaseDataValue(sourceData, key);
                    apiSaveData.getKeys().put(key, sourceBaseDataValue.toString());
                } else {
                    Object keyValue = sourceData.getOrDefault(key, "");
                    apiSaveData.getKeys().put(key, keyValue != null ? keyValue.toString() : "");
                }
            }
		}
	}

	/**
	 * Removes a Long 0 id from each row of the list under entryKey; values that are not lists are
	 * ignored.
	 */
	private void removeId(Map<String, Object> objectMap, String entryKey) {
        var o = objectMap.get(entryKey);
        if (o instanceof List) {
            var entrys = (List<Map<String, Object>>) o;
            for (var entry : entrys) {
                if (entry.get("id") != null && entry.get("id").equals(0L)) {
                    entry.remove("id");
                }
            }
        }
	}

	/**
	 * For "customer.number" it returns value["customer"]["number"]. It returns "" when the first
	 * part is not a map, and null when the inner key is missing. A nested map found under the
	 * remainder is searched again with that same remainder key.
	 */
	private Object getSourceBaseDataValue(Map value, String key) {
        String basefieldKey = key.substring(0, key.indexOf('.'));
        String basefieldRefKey = key.substring(key.indexOf('.') + 1);
		if (value.get(basefieldKey) instanceof Map) {
            Object baseRefValue = ((Map) value.get(basefieldKey)).get(basefieldRefKey);
			if (baseRefValue instanceof Map) {
				return getSourceBaseDataValue((Map) baseRefValue, basefieldRefKey);
			}
			return baseRefValue;
		} else {
			return "";
		}

	}
	/**
	 * Option passed to every operation this class runs, including the audit in doAuditOp and each
	 * step of a multi-operation chain.
	 */
	protected abstract OperateOption getOperateOption();

	/**
	 * Marks each successful id's item as successful and sets its id, dropping it back to failed
	 * when an audit or previous-step result is given that lacks the id. When the bill-number field
	 * has an alias, it also queries the bill numbers of all successful ids in one call and copies
	 * each into its item.
	 */
	private void setBillNo(IDataModel model, Map<String, ApiSaveItemData> results, OperationResult result, OperationResult auditResult) {
        BillEntityType type = (BillEntityType)model.getDataEntityType();
        String billNo = type.getBillNo();

		if (StringUtils.isNotEmpty(billNo) && StringUtils.isNotEmpty((type.getProperty(billNo)).getAlias())) {
            String selectFields = "id".concat(",").concat(billNo);
            // One query covers every successful id, and the loop below matches rows to items by id
            // text.
            DynamicObjectCollection returnFields = QueryServiceHelper.query(formId, selectFields, new QFilter[]{new QFilter("id", "in", result.getSuccessPkIds())});
			for (Object successPkId : result.getSuccessPkIds()) {
				final String sPkId = successPkId.toString();
                ApiSaveItemData apiSaveData = results.get(sPkId);
				if (apiSaveData != null) {
					apiSaveData.setBillStatus(true);
					if (auditResult != null && !auditResult.getSuccessPkIds().contains(successPkId)) {
						apiSaveData.setBillStatus(false);
					}
					String billno = "";
                    try {
                        // Only KDBizException is caught here; the number then stays "" and the
                        // returned rows are logged.
                        DynamicObject row = returnFields.stream().filter(i -> i.getString("id").equals(sPkId)).findFirst().get();
                        billno = row.getString(billNo);
                    } catch (KDBizException e) {
                        log.info("saveapi_querybillno option:".concat(returnFields.toString()));
                    }
					apiSaveData.setNumber(billno);
					apiSaveData.setId(sPkId);
				}
			}
		} else {
			for (Object successPkId : result.getSuccessPkIds()) {
				final String sPkId = successPkId.toString();
                ApiSaveItemData apiSaveData = results.get(sPkId);
				if (apiSaveData != null) {
					apiSaveData.setBillStatus(true);
					apiSaveData.setId(sPkId);
				}
			}
		}
	}

	/**
	 * Runs the subclass's prepareDataEntity with a supplier that checks entry keys, import type
	 * and id conflicts, then converts the record into the model. A KDBizException from the call
	 * becomes a row error stored under the record's _index_, and the shared result is marked
	 * failed.
	 */
	private void resolve(IDataModel model, Map<String, Object> sourceData, boolean insert, SaveDataConvertResult result, ApiSaveItemData apiSaveData) {
		try {
			prepareDataEntity(model, sourceData, insert, () -> {

				// Pre-check messages all go under row 0; a non-empty list ends the supplier before
				// any conversion.
				Map<Integer, List<String>> optionval = new HashMap<>();
				List<String> vals = new ArrayList<>();
				optionval.put(0, vals);
				// Writes the matched stored ids into incoming entry rows, so the converter updates
				// those rows instead of adding new ones.
				entryVals(model, sourceData, insert, vals);

				final FormatConverter formatConverter = new FormatConverter();
				// The format converter may rewrite record values in place, and its errors join the
				// pre-check messages.
				formatConverter.replaceParamData(sourceData, model.getDataEntityType().getName(),apiSaveData,options);
				if(formatConverter.geterrorInfos()!=null && formatConverter.geterrorInfos().size()>0){
					vals.addAll(formatConverter.geterrorInfos());
				}

                // These markers were set by queryId: _pkid_ from the lookup by id, _keymapid_ from
                // the lookup by candidate keys.
                Object pkId = sourceData.get("_pkid_");
                Object keyMapId = sourceData.get("_keymapid_");
				// Key values are gathered here only for the messages below; the builder passed in
				// is discarded.
				Map<String, String> keyValues = new HashMap<>(param.getKeyMap().get(String.valueOf(INDEXPKSPLIT)).size());
				for (String key : param.getKeyMap().get(String.valueOf(INDEXPKSPLIT))) {
					this.keysAppend(model, sourceData, keyValues, new StringBuilder(), key);
				}
				// Flags a record whose id and candidate keys point to different stored rows. For
				// example, id 100 exists while the keys find 200. A missing keys match is reported
				// as well, because then keyMapId is null.
				if (!isOnlyNew() && pkId != null && !pkId.equals(keyMapId)) {
					vals.add(String.format(ResManager.loadKDString("传入id{%1$s}与通过候选键%2$s获取id{%3$s}不一致", "AbstractSaveService_0", BOS_OPEN_SERVICE),
							pkId, keyValues.toString(), keyMapId));
				}
				// In override mode an insert means neither the id nor the candidate keys found
				// stored data.
				if (isOnlyOverride() && insert) {
					Object id = sourceData.get("id");
					if (id != null) {
						vals.add(String.format(ResManager.loadKDString("通过id{%s}未找到需要修改的数据", "AbstractSaveService_1", BOS_OPEN_SERVICE), id));
					} else {
						vals.add(String.format(ResManager.loadKDString("通过候选键%s未找到需要修改的数据", "AbstractSaveService_2", BOS_OPEN_SERVICE), keyValues.toString()));
					}
				}
				// In new-only mode a record classified for update already exists, so it is
				// rejected.
				if (isOnlyNew() && !insert) {
					Object id = sourceData.get("_pkid_");
					if (id != null) {
						vals.add(String.format(ResManager.loadKDString("通过id{%s}查找到数据已存在,不能新增", "AbstractSaveService_3", BOS_OPEN_SERVICE), id));
					} else {
						vals.add(String.format(ResManager.loadKDString("通过候选键%s查找到数据已存在,不能新增", "AbstractSaveService_16", BOS_OPEN_SERVICE), keyValues.toString()));
					}
				}

				// Any pre-check failure returns before the converter is touched, so no partial
				// conversion reaches the model.
				if (!vals.isEmpty()) {
					return buildInitResult(optionval);
				}
				// 获取数据转换器
				OperateDataConverter convert = getDataConverter(model);
				PKFieldProp pkProp = (PKFieldProp)model.getDataEntityType().getPrimaryKey();
				Object pkValue = model.getDataEntity().getPkValue();
				// A primary key the comparator does not treat as empty marks an update; otherwise
				// the record is new.
				if (!pkProp.getValueComparator().compareValue(pkValue)) {
					// 已有主键，修改数据
					convert.setModify(true);
				} else {
					// 新数据，未传入id时生成主键
					convert.setModify(false);
					// A new primary key is generated only when the record carries no id. It is
					// copied back into the record so the results map and setBillNo can find the
					// item by it.
					if (sourceData.get("id") == null) {
						if (pkProp instanceof LongProp) {
							model.getDataEntity().set(pkProp, DBServiceHelper.genGlobalLongId());
							sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
						} else if (pkProp instanceof VarcharProp){
							model.getDataEntity().set(pkProp, DBServiceHelper.genStringId());
							sourceData.put(pkProp.getName(), model.getValue(pkProp.getName()));
						}
					}
				}

				convert.setDataConvertOrder(dataConvertOrder);
				model.putContextVariable("IGNORE_RELOADDATAMODEL", Boolean.TRUE);
				// 获取开放接口 操作参数，拦截校验提示
				Map<Integer, List<String>> contextErrorMap = convert.getContextErrorInfo();
				boolean fireAfterImportData = this.isFireAfterImportData();

				final var eventProxy = convert.getModelEventProxy();
				// The before-import event can switch off the importable check, suppress the
				// after-import event, or cancel the record with row messages.
				if (eventProxy != null && this.isImportInit()) {
					final BeforeImportDataEventArgs eventArgs = new BeforeImportDataEventArgs(model, sourceData, convert.getBasePKs(),
							options);
					eventProxy.fireBeforeImportData(eventArgs);
					convert.setCheckImportable(eventArgs.isCheckImportable());
					fireAfterImportData = fireAfterImportData && eventArgs.isFireAfterImportData();
					if (eventArgs.isCancel()) {
						mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
						return buildInitResult(contextErrorMap);
					}
				}

				// Without OverrideEntry, entry rows match by primary key. With it, new records
				// match by position and updates with false match by primary key. Updates with true
				// keep whatever style the reused converter already has.
				boolean overrideEntry = false;
				if (null != this.options.get("OverrideEntry")) {
					overrideEntry = Boolean.parseBoolean(this.options.get("OverrideEntry").toString());
					if (convert.isModify() && !overrideEntry) {
						convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
					} else if(!convert.isModify()) {
						convert.setEntyRowMatchStyle(EntyRowMatchStyle.Postion);
					}
				} else {
					convert.setEntyRowMatchStyle(EntyRowMatchStyle.PrimaryKey);
				}
				// Tells the converter through the record itself not to check entry ids.
				if (!this.isCheckEntryId()) {
					sourceData.put("isCheckEntryId", "false");
				}
				// 设置基础资料后,调用setValue
				convert.filterBasedatas(sourceData, model.getDataEntity(), 0);
				convert.cacheBasedataPKIds();
				convert.convertComplexProperty(sourceData, model.getDataEntity(), 0);

				// A non-null _ERROR_DATA_ entry in the record marks a conversion failure. It skips
				// the after-import event and forces the result to fail.
				boolean errorOccurred = sourceData.get("_ERROR_DATA_") != null;
				if (this.isImportInit() && !errorOccurred && eventProxy != null && fireAfterImportData) {
					// 处理后触发
					final ImportDataEventArgs eventArgs = new ImportDataEventArgs(model, sourceData, convert.getBasePKs(),
							options);
					eventProxy.fireAfterImportData(eventArgs);
					if (eventArgs.isCancel()) {
						mergeCancelMessages(eventArgs.getCancelMessages(), contextErrorMap);
						return buildInitResult(contextErrorMap);
					}
				}
				// Removes empty entry rows, then drops the reload-suppression flag set before
				// conversion.
				model.clearNoDataRow();
				model.removeContextVariable("IGNORE_RELOADDATAMODEL");
				OperationResult initResult = buildInitResult(contextErrorMap);
				if (errorOccurred) {
					initResult.setSuccess(false);
				}
				return initResult;

			});
		} catch (KDBizException e) {

			result.setSuccess(false);
            var ed = new ApiSaveRowErrorData();
			ed.setEntityKey(model.getDataEntityType().getName());
            var eMessage = e.getMessage();
			if (JSONObject.isValid(e.getMessage())) {
                Map<Integer, List<String>> hashMap = JSONObject.parseObject(eMessage, Map.class);
                for (Map.Entry<Integer, List<String>> listEntry : hashMap.entrySet()) {
                    for (String s : listEntry.getValue()) {
                        ed.getRowMsg().add(s);
                    }
                }
			} else {
				ed.getRowMsg().add(eMessage);
			}

			// 获取该格式ID=属性key:属性值
			for (String entityKey : param.getKeyMap().get(String.valueOf(INDEXPKSPLIT))) {
				if (entityKey.contains(".")) {
					Object sourceBaseDataValue = this.getSourceBaseDataValue(sourceData, entityKey);
					ed.getKeys().put(entityKey, sourceBaseDataValue.toString());
				} else {
					Object v = sourceData.getOrDefault(entityKey, "");
					ed.getKeys().put(entityKey, v == null ? "" : v.toString());
				}
			}

            // executeSave reads this error back by the same _index_.
            var index = Integer.parseInt(sourceData.get("_index_").toString());
			result.getErrorInfos().put(index, ed);

		}
	}

	/**
	 * For updates with entry id checks on, each incoming entry row is matched to stored rows by
	 * its key fields. Stored row i with pk 100 and key seq=5 gives "i$100:seq=5", and an incoming
	 * row with seq=5 gives "seq=5". With exactly one match, the stored pk is written into the
	 * incoming row as its id.
	 */
	private void entryVals(IDataModel model, Map<String, Object> sourceData, boolean insert, List<String> vals) {
		// 需要返回分录ID时不校验分录ID
		if (OptionsUtil.isReturnEntryIds(this.options)) {
			sourceData.put("isCheckEntryId", "false");
		}
		if (!insert && !isOnlyNew() && this.isCheckEntryId()) {
			for (Map.Entry<String, List<String>> keys : param.getKeyMap().entrySet()) {
				String entryName = keys.getKey();
				// 父实体
				if (String.valueOf(INDEXPKSPLIT).equals(entryName) || (entryName.contains("."))) {
					continue;
				}
				if (keys.getValue().size() == 0) { // key未设置，不需要对分录进行匹配
					continue;
				}
                List<Object> sourceEntryRows = (List<Object>) sourceData.get(entryName);
				if (null == sourceEntryRows) {
					continue;
				}

				int entrySize = model.getEntryEntity(entryName).size();
                List<String> entryRecords = new ArrayList<>(entrySize);
				for (int i = 0; i < entrySize; i++) {
					// 获取本地分录行
                    DynamicObject row = model.getEntryRowEntity(entryName, i);
                    StringBuilder sb = new StringBuilder();
					sb.append(i).append(INDEXPKSPLIT).append(row.getPkValue()).append(PKKEYVALUESPLIT);
					for (String key : keys.getValue()) {
						// A null stored value becomes "" so it can match an incoming empty or
						// missing value.
						sb.append(key.concat(KEYVALUESPLIT).concat(row.getString(key) != null ? row.getString(key) : ""));
					}
					entryRecords.add(sb.toString());
				}
				Map<String, String> keyValues = new HashMap<>(keys.getValue().size());
				// 处理提交过来的分录行
                for (Object sourceEntryRow : sourceEntryRows) {
                    Map<String, Object> sourceEntryRowMap = (Map<String, Object>) sourceEntryRow;
                    StringBuilder sb = new StringBuilder();
					for (String key : keys.getValue()) {
                        this.keysAppend(model, sourceEntryRowMap, keyValues, sb, key);
					}
                    String sourceKey = sb.toString();
					// 在客户端中的分录是否找到唯一记录
                    long count = entryRecords.stream().filter(s -> s.substring(s.indexOf(PKKEYVALUESPLIT) + 1).equals(sourceKey)).count();
					// No match is an error only in override mode; otherwise the row is left to be
					// added as new.
					if (count == 0) {
						if (isOnlyOverride()) {
							vals.add(String.format(
									ResManager.loadKDString("分录：%1$s 通过候选键：%2$s 未找到需要修改的数据", "AbstractSaveService_5",
											BOS_OPEN_SERVICE),
									entryName, keyValues.toString()));
						}
					} else if (count == 1) {
						String entryidstr = entryRecords.stream().filter(s -> s.substring(s.indexOf(PKKEYVALUESPLIT) + 1).equals(sourceKey))
								.findFirst().get();
                        // The text between '$' and ':' is the stored pk, and the text before '$'
                        // is the row index used to look up its subentries.
                        String entryid = entryidstr.substring(entryidstr.indexOf(INDEXPKSPLIT) + 1, entryidstr.indexOf(PKKEYVALUESPLIT));
						sourceEntryRowMap.put("id", entryid);
                        String entryrIndex = entryidstr.substring(0, entryidstr.indexOf(INDEXPKSPLIT));
						subEntryVals(model, sourceEntryRowMap, keys, entryrIndex, vals);
					}
					// Several stored rows share the key values, so the row cannot be matched.
					if (count > 1) {
						vals.add(String.format(ResManager.loadKDString("数据不唯一，分录：%1$s 通过候选键：%2$s 找到 %3$s 数据",
								"AbstractSaveService_6", BOS_OPEN_SERVICE), entryName, keyValues.toString(),count));
					}
				}
			}
		}
	}

	/**
	 * Appends "field=value" for one key field and records the value for messages. Amount and
	 * quantity values are formatted to the field's scale: with scale 2, "5" becomes "field=5.00".
	 * A null amount or quantity appends nothing.
	 */
	private void keysAppend(IDataModel model, Map<String, Object> sourceRowMap, Map<String, String> keyValues,
			StringBuilder sb, String keyField) {
        IDataEntityProperty property = model.getDataEntityType().findProperty(keyField);
		if (property == null) {
			// 使用包含字段支持
            String fieldKey = keyField.contains(".") ? keyField.substring(keyField.lastIndexOf('.') + 1) : keyField;
			// When the key is not found directly, the field is looked up among all fields by the
			// segment after the last dot.
			property = model.getDataEntityType().getAllFields().get(fieldKey);
		}

		if (property instanceof AmountProp || property instanceof QtyProp) {
            int newScale = ((DecimalProp) property).getScale();
            var pattern = new StringBuilder("0.");
            for (var i = 0; i < newScale; i++) {
				pattern.append('0');
			}
			DecimalFormat df = new DecimalFormat(pattern.toString());
            Object ds = sourceRowMap.get(keyField);
			if (ds != null) {
                String format = df.format(Double.valueOf(ds.toString()));
				sb.append(keyField.concat(KEYVALUESPLIT).concat(format));
				keyValues.put(keyField, sourceRowMap.getOrDefault(keyField, "").toString());
			}
		} else {
			// 使用包含字段支持
			if (keyField.contains(".")) {
                String baseKey = keyField.substring(0, keyField.indexOf('.'));
                String basePro = keyField.substring(keyField.indexOf('.') + 1);

                Map<String, Object> sourceRowBaseMap = (Map<String, Object>)sourceRowMap.get(baseKey);
                Object baseValue = sourceRowBaseMap == null ? "" : sourceRowBaseMap.getOrDefault(basePro, "");
                String sValue = baseValue != null ? baseValue.toString() : "";
				sb.append(keyField.concat(KEYVALUESPLIT).concat(sValue));
				keyValues.put(keyField, sValue);
			} else {
                Object value = sourceRowMap.getOrDefault(keyField, "");
                String sValue = value != null ? value.toString() : "";
				sb.append(keyField.concat(KEYVALUESPLIT).concat(sValue));
				keyValues.put(keyField, sValue);
			}
		}
	}

	/**
	 *
	 * @param model 实体模型
	 * @param sourceEntryRowMap  源分录行
	 * @param keys 关键字
	 * @param entryIndex 分录索引
	 * @param vals 对错误信息的缓存
	 */
	private void subEntryVals(IDataModel model, Map<String, Object> sourceEntryRowMap, Map.Entry<String, List<String>> keys,
			String entryIndex, List<String> vals) {
        for (Map.Entry<String, List<String>> se : param.getKeyMap().entrySet()) {
            var s = se.getKey();
			if (s.contains(".")) {
                String entryKey = s.substring(0, s.indexOf('.'));
                String subEntryKey = s.substring(s.indexOf('.') + 1);
				if(entryKey.equals(keys.getKey()) && se.getValue().size()!=0){
                    // entryIndex is the stored row index that entryVals parsed from the "i$pk:"
                    // prefix.
                    DynamicObject object = model.getEntryEntity(entryKey).get(Integer.parseInt(entryIndex));
                    int subEntrySize = object.getDynamicObjectCollection(subEntryKey).size();

                    List<String> subEntryRecords = new ArrayList<>(subEntrySize);
					for (int i = 0; i < subEntrySize; i++) {
						// 获取本地子分录行
                        DynamicObject entryRow = object.getDynamicObjectCollection(subEntryKey).get(i);
                        StringBuilder sbsub = new StringBuilder();
						// These strings have no index prefix, for example "300:seq=1".
						sbsub.append(entryRow.getPkValue()).append(PKKEYVALUESPLIT);
						for (String key : param.getKeyMap().get(s)) {
							sbsub.append(key.concat(KEYVALUESPLIT).concat(entryRow.getString(key) != null ? entryRow.getString(key) : ""));
						}
						subEntryRecords.add(sbsub.toString());
					}
                    Object subObjs = sourceEntryRowMap.get(subEntryKey);
					// Skips to the next key map entry when the incoming row has no rows for this
					// subentry.
					if(subObjs == null) {
                        continue;
                    }
                    List<Object> subEntryRows = (List<Object>) subObjs;
					Map<String, String> subkeyValues = new HashMap<>(keys.getValue().size());
					for (Object subEntryRow : subEntryRows) {
						Map<String, Object> sourceSubEntryRowMap = (Map<String, Object>) subEntryRow;
                        StringBuilder sbsourcesub = new StringBuilder();
						for (String key : param.getKeyMap().get(s)) {
                            this.keysAppend(model, sourceSubEntryRowMap, subkeyValues, sbsourcesub, key);
						}
                        String sourcesubKey = sbsourcesub.toString();
						// 找到唯一的子分录行
                        long subcount = subEntryRecords.stream()
								.filter(subs -> subs.substring(subs.indexOf(PKKEYVALUESPLIT) + 1).equals(sourcesubKey))
								.count();
						if (subcount == 0) {
							if (isOnlyOverride()) {
								vals.add(String.format(
										ResManager.loadKDString("子分录：%1$s 通过候选键：%2$s 未找到需要修改的数据",
												"AbstractSaveService_7", BOS_OPEN_SERVICE),
										subEntryKey, subkeyValues.toString()));
							}
						} else if(subcount==1){
							String subentryidstr = subEntryRecords.stream()
									.filter(subs -> subs.substring(subs.indexOf(PKKEYVALUESPLIT) + 1).equals(sourcesubKey))
									.findFirst().get();
                            // With no '$', indexOf returns -1 and the start becomes 0, so
                            // "300:seq=1" gives "300".
                            String subentryid = subentryidstr.substring(subentryidstr.indexOf(INDEXPKSPLIT) + 1,
									subentryidstr.indexOf(PKKEYVALUESPLIT));
							sourceSubEntryRowMap.put("id", subentryid);
						}else if (subcount > 1){
                            // 数据不唯一
                            vals.add(String.format(ResManager.loadKDString("数据不唯一，子分录：%1$s 通过候选键：%2$s 找到 %3$s 数据",
									"AbstractSaveService_8", BOS_OPEN_SERVICE), subEntryKey, subkeyValues.toString(),subcount));
						}
					}
				}
			}
		}
	}

	/**
	 * 是否触发字段值改变
	 *
	 * @return true：触发字段值改变
	 */
	protected boolean isFirePropChanged() {
		// Defaults to false, and a blank value also gives false. Otherwise Boolean.parseBoolean
		// applies, so only a case-insensitive "true" enables it.
		boolean firePropChanged = false;
		if (options != null) {
            Object paramValue = this.options.get("firePropChanged");
			if (paramValue != null) {
				if (StringUtils.isBlank(paramValue)) {
					firePropChanged = false;
				} else {
					firePropChanged = Boolean.parseBoolean(paramValue.toString());
				}
			}
		}
		return firePropChanged;
	}
	
	protected boolean firePropChangedOnAdd() {
		// Only a String value counts; other types leave it false.
		boolean firePropChangedOnAdd = false;
		if (options != null) {
            Object paramValue = this.options.get("firePropChangedOnAdd");
			if (paramValue instanceof String) {
                String valueStr = (String)paramValue;
				firePropChangedOnAdd = Boolean.parseBoolean(valueStr);
			}
		}
		return firePropChangedOnAdd;
	}
	
	protected boolean isFireAfterImportData() {
		// Missing or blank means true. Otherwise Boolean.parseBoolean applies, so "false" and also
		// "abc" give false.
		boolean fireAfterImportData = true; // 默认需要触发
		if (options != null) {
            Object paramValue = this.options.get("fireAfterImportData");
			fireAfterImportData = StringUtils.isBlank(paramValue) || Boolean.parseBoolean(paramValue.toString());
		}
		return fireAfterImportData;
	}

	/**
	 * @功能描述：合并取消返回的行级信息
	 */
	private void mergeCancelMessages(Map<Integer, List<String>> cancelMessages,
			Map<Integer, List<String>> contextErrorMap) {
		// Each cancelled row's messages are appended to that row's list in contextErrorMap. With
		// no messages, a generic cancel message is put on row 0 so the record still fails.
		if (!cancelMessages.isEmpty()) {
			for (var entry : cancelMessages.entrySet()) {
                List<String> errlist = contextErrorMap.get(entry.getKey());
				if (errlist == null) {
					errlist = new ArrayList<>();
					contextErrorMap.put(entry.getKey(), errlist);
				}
				errlist.addAll(entry.getValue());
			}
		} else {
			contextErrorMap.put(0,
					Collections.singletonList(ResManager.loadKDString("插件取消引入本单", "AbstractSave_0", "bos-entity-business")));
		}
	}

	/**
	 * A non-null forcedSubmit wins: an empty value falls back to the API's operation type,
	 * anything else is used as the operation number. Forced audit alone gives "submit", which
	 * executeSave follows with audit.
	 */
	public String getOperationNumber() {
		// forcedSubmit 非空时优先于接口操作类型
		if (null != this.options && null != this.options.get("forcedSubmit")) {
            String submit = this.options.get("forcedSubmit").toString();
			if (StringUtils.isEmpty(submit)) {
				return this.param.getRequest().getServiceApiData().getApiOperationType();
			}
			return submit;
		}
		if (this.isForcedaudit()) {
			return "submit";
		}
		return this.param.getRequest().getServiceApiData().getApiOperationType();
	}

	/**
	 * A non-empty map fails the result and stores the JSON of the map as its message, which
	 * resolve's catch can parse back.
	 */
	private OperationResult buildInitResult(Map<Integer, List<String>> contextErrorMap) {
		OperationResult initResult = new OperationResult();
		if (!contextErrorMap.isEmpty()) {
			initResult.setSuccess(false);
			initResult.setMessage(JSONObject.toJSONString(contextErrorMap));
		}
		return initResult;
	}

	/**
	 * True only when both the "createorg" and "ctrlstrategy" properties exist.
	 */
	protected boolean isHashCtrlStrategy(BillEntityType dt) {
		return dt.getProperty("createorg") != null && dt.getProperty("ctrlstrategy") != null;
	}

	/**
	 * Returns the combo caption whose value equals the status name, or status.getValue() when none
	 * matches.
	 */
	protected Object getStatusCaption(BillEntityType dt, String billStatusKey, BillStatus status) {
        BillStatusProp statusProp = (BillStatusProp) dt.getProperty(billStatusKey);
        for (ValueMapItem item : statusProp.getComboItems()) {
			if (status.name().equals(item.getValue())) {
				return item.getName();
			}
		}
		return status.getValue();
	}

	/**
	 * Each record that matches stored data by id or candidate keys gets that id and goes to the
	 * update list; the others go to the insert list. Missing key configuration or duplicate
	 * matches throw OpenApiException.
	 */
	protected void classifyByKey(ApiSaveParam<P> param, List<Map<String, Object>> insertList,
			List<Map<String, Object>> updateList) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(param.getFormId());
		for (Map<String, Object> dataMap : param.getDataList()) {
            Object id = queryId(entityType, dataMap, param.getKeyMap());
			if (id == null) {
				insertList.add(dataMap);
			} else {
				dataMap.put("id", id);
				updateList.add(dataMap);
			}
		}
	}

	/**
	 * First tries the record's own id: an uncastable id is removed with a warning, and a castable
	 * one found in storage is stored as _pkid_. The candidate keys are then always queried, and a
	 * hit is stored as _keymapid_. The id match wins, so id 100 found with keys finding 200
	 * returns 100.
	 */
	private Object queryId(MainEntityType entityType, Map<String, Object> dataMap, Map<String, List<String>> keyMap) {
        DynamicProperty pkProperty = getProperty(entityType,"id");
        Object pkValue = null;
        Object pkId = null;
		try {
            Object sourceId = dataMap.get("id");
			pkValue = castSingleValue(pkProperty, "id", sourceId);
		} catch (Exception e) {
			log.warn("id:" + dataMap.remove("id") + "，类型非法，将通过候选键找目标单ID。");
		}
		if (pkValue != null) {
            QFilter filter = new QFilter("id", "=", pkValue);
            Object id = innerGetPk(entityType.getName(), new QFilter[]{filter}, Collections.singletonList("id"), dataMap);
			if (id != null) {
				dataMap.put("_pkid_", id);
				pkId = id;
			}
		}

        // The "$" entry must exist, and it must list at least one field below.
        if (!keyMap.containsKey(String.valueOf(INDEXPKSPLIT))) {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String
					.format(ResManager.loadKDString("实体%s的候选键key不存在!", "AbstractSaveService_9", BOS_OPEN_SERVICE), entityType.getName()));
		}

		List<String> fields = keyMap.get("$");
		if (fields == null || fields.isEmpty()) {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(ResManager.loadKDString("实体%s的候选键字段不存在!", "AbstractSaveService_10", BOS_OPEN_SERVICE) ,
					entityType.getName()));
		}
		QFilter[] filters = new QFilter[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            // A dotted field reads its value through the nested map and is cast by the referenced
            // entity's property.
            Object sourceBaseDataValue = field.indexOf('.') < 0 ? dataMap.get(field)
					: this.getSourceBaseDataValue(dataMap, field);
            Object v = castSingleValue(getProperty(entityType, field), field, sourceBaseDataValue);
			filters[i] = new QFilter(field, "=", v);
		}
        Object keyMapId = innerGetPk(entityType.getName(), filters, fields, dataMap);
        if (keyMapId != null) {
            dataMap.put("_keymapid_", keyMapId);
        }
        // Returns null only when neither lookup found a row, which classifyByKey treats as an
        // insert.
        return pkId != null ? pkId: keyMapId;
	}

	/**
	 * For "customer.number" it returns the number property of the entity that customer refers to.
	 * Deeper paths recurse one segment at a time. Only BasedataProp may appear before a dot;
	 * anything else throws a bad-request error.
	 */
	public static DynamicProperty getProperty(EntityType entityType, String field) {
        int index = field.indexOf('.');
		if (index < 0) {
			return entityType.getProperty(field);
		}
        DynamicProperty property = entityType.getProperty(field.substring(0, index));
		if (!(property instanceof BasedataProp)) {
			throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
					String.format(ResManager.loadKDString("只支持引用类型属性过滤, 不支持%1$s的属性%2$s作为过滤条件!", "AbstractSaveService_11", BOS_OPEN_SERVICE),
							entityType.getName(), property != null ? property.getName() : field.substring(0, index)));
		}
        String name = ((BasedataProp) property).getComplexType().getName();
        MainEntityType type = EntityMetadataCache.getDataEntityType(name);
		return getProperty(type, field.substring(index + 1));
	}

	/**
	 * Casts a raw request value to the type the property needs for filtering. A null stays null,
	 * and a multi-language map yields the current language's entry. Unmatched property types
	 * return the value unchanged, and any cast failure becomes a bad-request OpenApiException.
	 */
	private static Object castSingleValue(DynamicProperty property, String field, Object oldValue) {
        Object s = null;
        try {
			if (oldValue == null) {
				return null;
			} else if (property instanceof MuliLangTextProp && oldValue instanceof Map) {
				@SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) oldValue;
				return map.get(Lang.get().name());
			} else if (property instanceof DateTimeProp) {
				return DataUtil.t(oldValue);
			} else if (property instanceof LongProp || property instanceof BigIntProp) {
				return DataUtil.l(oldValue);
			} else if (property instanceof IntegerProp) {
				return DataUtil.i(oldValue);
			} else if (property instanceof BooleanProp) {
				return DataUtil.x(oldValue);
			} else if (property instanceof VarcharProp && ((s = DataUtil.s(oldValue)) != null)) {
				return s;
			} else if (property instanceof BasedataProp) {
				// The base data reference is cast to long or to text, according to the referenced
				// entity's id property.
				return ((BasedataProp) property).getRefIdProp() instanceof LongProp ? DataUtil.l(oldValue) : DataUtil.s(oldValue);
			} else if (property instanceof TextProp) {
				return oldValue.toString();
			}
            return oldValue;
		} catch (Exception e) {
			throw new OpenApiException(e, ApiErrorCode.HTTP_BAD_REQUEST, String
					.format(ResManager.loadKDString("无法将属性%1$s的值%2$s转换为%3$s类型!", "AbstractSaveService_12", BOS_OPEN_SERVICE), field, s, property.getClass()));
		}
	}

	/**
	 * Queries id plus the key fields with the given filters. A single "number" key with a non-null
	 * number must match that number exactly among the rows, so this path can return null even when
	 * rows came back. Otherwise no rows give null, one row gives its id, and more go to
	 * handleMultiIds.
	 */
	private static Object innerGetPk(String entity, QFilter[] filters, List<String> fields,
			Map<String, Object> data) {

        HashSet<String> requires = new HashSet<>();
        requires.add("id");
        requires.addAll(fields);
        List<DynamicObject> ids = QueryServiceHelper.query(entity, String.join(",", requires), filters);
		if (fields.size() == 1 && fields.contains("number")) {
            String number = DataUtil.s(data.get("number"));
			if (number != null) {
				return findIdByNumber(entity, ids, number);
			}
		}
		if (ids.isEmpty()) {
			return null;
		}
		if (ids.size() == 1) {
			return ids.get(0).get("id");
		}
		return handleMultiIds(entity, fields, ids);
	}

	/**
	 * Rows count as distinct by their own equals. More than one distinct row is a duplicate error;
	 * otherwise the first row's id is returned.
	 */
	private static Object handleMultiIds(String entity, List<String> fields, List<DynamicObject> ids) {
        Set<Object> set = new HashSet<>(ids);
		if (set.size() > 1) {
			throw new OpenApiException(ApiErrorCode.Data_Duplicate, String
					.format(ResManager.loadKDString("实体 %1$s根据候选键%2$s查询到多条记录!", "AbstractSaveService_13", BOS_OPEN_SERVICE), entity, String.join(",", fields)));
		}
		return ids.get(0).get("id");
	}

	/**
	 * Returns the id of rows whose number equals the given one exactly. Several rows with the same
	 * id are allowed, but different ids throw a duplicate error, and no match returns null.
	 */
	private static Object findIdByNumber(String entity, List<DynamicObject> ids, String number) {
        Object id = null;
        for (DynamicObject obj : ids) {
			if (number.equals(DataUtil.s(obj.get("number")))) {
				if (id == null) {
					id = obj.get("id");
				} else if (!id.equals(obj.get("id"))) {
					throw new OpenApiException(ApiErrorCode.Data_Duplicate,
							String.format(ResManager.loadKDString("实体 %1$s存在多条记录的编码是（%2$s）!",
									"AbstractSaveService_14", BOS_OPEN_SERVICE), entity, number));
				}
			}
		}
		return id;
	}

	/**
	 * Audits every id the previous operation succeeded with, using the same operate option as the
	 * save.
	 */
	private OperationResult doAuditOp(OperationResult result, String formId) {
        Object[] ids = result.getSuccessPkIds().toArray(new Object[result.getSuccessPkIds().size()]);
		return OperationServiceHelper.executeOperate("audit", formId, ids, getOperateOption());
	}
}
