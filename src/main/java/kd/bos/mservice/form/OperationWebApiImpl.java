/*
 * Exposes form operations, entity-row edits and queries as Web API calls that take and return JSON
 * strings. The delete, save, submit, audit, unAudit and statusConvert calls look up the entity's
 * configured system operation and pass its number to executeOperationForWeb. That method parses
 * the JSON into a map and hands it to executeOperation, which gets the operation's API object from
 * FormMetadataCache, sets the current OperationContext, runs the operation and turns the ApiResult
 * into a map. Load, appendEntryRows and deleteEntryRows instead create their API class by name,
 * and the query methods delegate to Query or QueryOneTime.
 */
package kd.bos.mservice.form;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.Operations;
import kd.bos.entity.operate.webapi.Save;
import kd.bos.exception.KDException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.webapi.OperationWebApi;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.service.webapi.AICommandService;
import kd.bos.service.webapi.CustomWebApiService;
import kd.bos.service.webapi.WebApiHelper;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class OperationWebApiImpl implements OperationWebApi {

	private static final Log log = LogFactory.getLog(OperationWebApiImpl.class);

	@Override
	public String delete(String formId, String data) {
		// When the entity has no delete operation this returns null rather than throwing, unlike
		// save.
		Operations ops = getSystemOpeations(formId);
		if (ops.getDelete() != null) {
			return executeOperationForWeb(formId, ops.getDelete(), data);
		}
		return null;
	}

	@Override
	public String draft(String formId, String data) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String loadSingle(String formId, String data) {
		// A malformed body fails in parseJsonByType with an OpenApiException carrying
		// HTTP_BAD_REQUEST.
		Map<String, Object> requestData = parseJsonByType(data, Map.class);

		// The load API is created by class name, not looked up per entity, and no OperationContext
		// is set before it runs.
		AbstractOperateWebApi webApi = (AbstractOperateWebApi) TypesContainer
				.createInstance("kd.bos.entity.operate.webapi.Load");
		webApi.initialize(formId, requestData);
		ApiResult result = webApi.execute();
		// The result is first passed through WebApiHelper.convertStatusApiResult, then flattened
		// with ApiResult.toMap and serialized, the same chain executeOperation uses.
		return SerializationUtils.toJsonString(ApiResult.toMap((WebApiHelper.convertStatusApiResult(result))));
	}

	@Override
	public String save(String formId, String data) {
		Operations ops = getSystemOpeations(formId);
		// A missing save operation is an error here, reported with a localized KDException instead
		// of a null return.
		if (ops.getSave() == null) {
			throw new KDException(ResManager.loadKDString("该业务对象未配置保存操作", "OperationWebApiImpl_0",
					"bos-mservice-form"));
		}
		return executeOperationForWeb(formId, ops.getSave(), data);
	}

	@Override
	public String batchSave(String formId, String data) {
		Map<String, Object> req = parseJsonByType(data, Map.class);
		Operations operations = getSystemOpeations(formId);
		// The batch body carries its records under "data", but the save API is fed them under
		// "datas", so the key is renamed in place; for example {"data":[r1,r2]} becomes
		// {"datas":[r1,r2]}.
		if (req.containsKey("data")) {
			req.put("datas", req.get("data"));
			req.remove("data");
		}
		Map<String, Object> ret = executeOperation(formId, operations.getSave(), req);
		return SerializationUtils.toJsonString(ret);
	}

	@Override
	public String statusConvert(String formId, String data) {
		Operations ops = getSystemOpeations(formId);
		if (ops.getStatusConvert() != null) {
			return executeOperationForWeb(formId, ops.getStatusConvert(), data);
		}
		return null;
	}

	@Override
	public String submit(String formId, String data) {
		Operations ops = getSystemOpeations(formId);
		if (ops.getSubmit() != null) {
			return executeOperationForWeb(formId, ops.getSubmit(), data);
		}
		return null;
	}

	@Override
	public String unAudit(String formId, String data) {
		Operations ops = getSystemOpeations(formId);
		if (ops.getUnAudit() != null) {
			return executeOperationForWeb(formId, ops.getUnAudit(), data);
		}
		return null;
	}

	@Override
	public String query(String formId, String[] fields, String filter, String[] orderby, int from, int to, String fmt) {
		// Both arrays must be non-null, since String.join throws NullPointerException on a null
		// array.
		String fldString = String.join(",", fields);
		String orderString = String.join(",", orderby);
		// The DataSet is closed by try-with-resources once the JSON text is built, even if reading
		// a row fails.
		try (DataSet ds = new Query().query(formId, fldString, filter, orderString, from, to);) {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (Row row : ds) {
				sb.append(row.toString()).append(",");
			}
			// Only a row leaves a trailing comma to strip: with no rows the buffer is just "["
			// (length 1) and the result is "[]", while one row r gives "[r," (length 3), trimmed
			// to "[r]".
			if (sb.length() > 2) {
				sb.deleteCharAt(sb.length() - 1);
			}
			sb.append("]");
			return sb.toString();
		}
	}

	@Override
	public String queryOT(String formId, String selectFields, String filters, String orderBys, int pageNo,
			int pageSize) {
		// This overload always requests desensitized values.
		return this.queryOT(formId, selectFields, filters, orderBys, pageNo, pageSize, true);
	}

	@Override
	public String queryOT(String formId, String selectFields, String filters, String orderBys, int pageNo, int pageSize,
			boolean isDesensitize) {
		return QueryOneTime.query(formId, selectFields, filters, orderBys, pageNo, pageSize, isDesensitize);
	}

	/**
	 * 获取表单对应实体的系统操作
	 * 
	 * @param formId formId
	 * @return Operations
	 */
	private Operations getSystemOpeations(String formId) {
		// Operations are keyed by the entity type behind the form, not by the form id itself.
		String entityTypeId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
		return EntityMetadataCache.getDataEntityOperations(entityTypeId);
	}

	/**
	 * 提供给WEBAPI调用的接口,使用json格式参数传递
	 *
	 */
	@Override
	public String executeOperationForWeb(String formId, String opNumber, String data) {
		// A null body is parsed as an empty string by parseJsonByType.
		Map<String, Object> jsonData = parseJsonByType(data, Map.class);
		Map<String, Object> ret = executeOperation(formId, opNumber, jsonData);
		return SerializationUtils.toJsonString(ret);
	}

	/**
	 * 追加单据体行方法
	 * 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String appendEntryRows(String formId, String data) {
		Map<String, Object> requestData = parseJsonByType(data, Map.class);

		AbstractOperateWebApi webApi = (AbstractOperateWebApi) TypesContainer
				.createInstance("kd.bos.entity.operate.webapi.AppendEntryRows");
		webApi.initialize(formId, requestData);

		// 初始上下文
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		// If no form config is found, the context gets an empty app id instead of failing.
		String appid = formConfig != null ? formConfig.getAppId() : "";
		setOperationContext(appid, formId, "appendEntryRows");
		//执行
		ApiResult result = webApi.execute();
		return SerializationUtils.toJsonString(ApiResult.toMap((WebApiHelper.convertStatusApiResult(result))));
	}

	/**
	 * 删除单据体行方法
	 * 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public String deleteEntryRows(String formId, String data) {
		// Unlike appendEntryRows, this sets no OperationContext before executing.
		Map<String, Object> requestData = parseJsonByType(data, Map.class);

		AbstractOperateWebApi webApi = (AbstractOperateWebApi) TypesContainer
				.createInstance("kd.bos.entity.operate.webapi.DeleteEntryRows");
		webApi.initialize(formId, requestData);
		ApiResult result = webApi.execute();
		return SerializationUtils.toJsonString(ApiResult.toMap((WebApiHelper.convertStatusApiResult(result))));
	}

	public Map<String, Object> executeOperation(String formId, String opNumber, Map<String, Object> data) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		String entityTypeId = formConfig.getEntityTypeId();
		// The API object is chosen per entity type and operation number.
		AbstractOperateWebApi webApi = FormMetadataCache.getFormOperationApi(entityTypeId, opNumber);
		// The API is initialized with the request map before the context is set and before execute
		// runs.
		webApi.initialize( formId, data);
		// 初始上下文
		setOperationContext(formConfig.getAppId(), formId, opNumber);
		ApiResult result;
		try {
			// The finally block makes a Save operation release its page cache whether execute
			// returns or throws.
			result = webApi.execute();
		} finally {
			if (webApi instanceof Save) {
				// 清除缓存
				((Save) webApi).releasePageCache();
			}
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> objectMap = ApiResult.toMap((WebApiHelper.convertStatusApiResult(result)));
		return objectMap;
	}

	/**
	 * 调用自定义webapi服务
	 * 
	 */
	@Override
	public String callCustomService(String appId, String serviceName, String args) {
		// 初始上下文
		setOperationContext(appId, null, serviceName);
		// The context set just above has no form id, because a custom service is addressed only by
		// app id and service name.
		CustomWebApiService svc = new CustomWebApiService();
		return svc.call(appId, serviceName, args);
	}

	/**
	 * AICommand service
	 * 
	 */
	@Override
	public String executeAICommand(String cmd) {
		AICommand command = buildAICommand(cmd);
		AICommandService svc = new AICommandService();
		Object ret = svc.doCommand(command);
		return SerializationUtils.toJsonString(ret);
	}

	@SuppressWarnings("unchecked")
	private AICommand buildAICommand(String cmd) {
		Map<String, Object> params = parseJsonByType(cmd, Map.class);
		AICommand ai = new AICommand();
		// The caller's open id comes from the current request context, not from the command JSON.
		ai.setOpenId(RequestContext.get().getUserOpenId());
		// Keys are read in lower case; a value that is not a string fails the cast with
		// ClassCastException.
		ai.setTaskId((String) params.get("taskid"));
		ai.setAppId((String) params.get("appid"));
		ai.setCommand((String) params.get("command"));
		ai.setToken((String) params.get("token"));
		// The parameter map is cast without checking its entries.
		ai.setParameter((Map<String, String>) params.get("parameter"));
		return ai;
	}

	private void setOperationContext(String appId, String formId, String method) {
		// A new context is built on every call, and setting it replaces the previous current
		// context.
		OperationContext oc = new OperationContext();
		oc.setAppId(appId);
		oc.setFormId(formId);
		oc.setOpMethod(method);
		OperationContext.set(oc);
	}

	@Override
	public String audit(String formId, String data) {
		Operations ops = getSystemOpeations(formId);
		if (ops.getAudit() != null) {
			return executeOperationForWeb(formId, ops.getAudit(), data);
		}
		return null;
	}

	private <T> T parseJsonByType(String data, Class<T> type) {
		try {
			// A null body is turned into an empty string so that data is non-null when the error
			// message is built below.
			if (data == null) {
				data = "";
			}
			return SerializationUtils.fromJsonString(data, type);
		} catch (Exception ex) {
			// Only the first 10000 characters of the payload go into the log and exception; a
			// 25000-character body is cut to 10000.
			int maxlength = 10000;
			String strMessage = "OperationWebApi-JSON data is invalid, error:" + ex.getMessage() + ",jsonData:"
					+ (data.length() > maxlength ? data.substring(0, maxlength) : data);
			log.error(strMessage, ex);
			throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST, strMessage);
		}
	}
}
