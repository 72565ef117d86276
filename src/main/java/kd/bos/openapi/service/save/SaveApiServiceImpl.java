/*
 * Runs an OpenAPI save request in two stages. execute2 maps the incoming rows onto the API's
 * configured request fields and stops with a bad-request result if mapping fails. Otherwise it
 * copies the form id, judge keys, plugins and save settings from the cached ApiModel into the
 * param. It then guards against concurrent identical submissions with a distributed lock keyed on
 * a hash of the content. doExecute runs the plugins' request preprocessing and drives a
 * SaveService through initialize, preExecute and execute. It marks the whole call failed if any
 * single bill failed, and always releases the service's page cache.
 */
package kd.bos.openapi.service.save;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.action.api.operation.ApiSave;
import kd.bos.openapi.action.util.DataMappingResult;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.action.util.OpenApiSaveResultUtil;
import kd.bos.openapi.api.SaveApiService;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.params.SaveParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.beacon.ApiBeaconReporter;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.AbstractApiService;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.openapi.service.save.service.SaveService;
import kd.bos.openapi.service.util.ApiServiceDataUtil;

import org.apache.commons.codec.digest.DigestUtils;

public class SaveApiServiceImpl extends AbstractApiService<ApiSaveParam<ApiSavePlugin>, ApiSaveResult>
        implements SaveApiService {

    private static final Log LOG = LogFactory.getLog(SaveApiServiceImpl.class);

    @Override
    public ApiServiceData<ApiSaveResult> execute2(ApiSaveParam<ApiSavePlugin> param) {
        String url = param.getRequest().getServiceApiData().getUrl();
        // The API definition is looked up by the request URL, so every later step depends on the
        // model cached for that URL.
        ApiModel api = OpenApiDataUtil.getApiModelFromCache(url);
        DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> mappingResult = DataMappingUtil.mapping(
                param.getDataList(), api.getRequestList(), false, isInOrderFieldOfReq(param.getOptionsMap()));

        // On a mapping failure no row is saved, so the fail count is the full input size, e.g. 3
        // submitted rows gives failCount 3. The first error message becomes the HTTP_BAD_REQUEST
        // exception text.
        if (!mappingResult.isSuccess()) {
            ApiSaveResult errorResult = OpenApiSaveResultUtil.convent(mappingResult.getError(), api.getFormId());
            errorResult.setFailCount(param.getDataList().size());
            return ApiServiceData.of(false, new OpenApiResponse(errorResult, null), 0L, new OpenApiException(
                    ApiErrorCode.HTTP_BAD_REQUEST, errorResult.fetchFirstErrorMessage()));
        }

        /*
         * 参数转换和赋值
         *
         */
        List<Map<String, Object>> dataList = mappingResult.getData();
        param.setFormId(api.getFormId());
        // The mapped rows replace the raw request rows, so the repeat check, the content hash and
        // all later saving work on the mapped data.
        param.setDataList(dataList);
        param.setKeyMap(ApiSave.getJudgeKey(api.getRequestList()));
        param.setPlugins(api.getApiPlugin());
        param.setPluginOriginTypeMap(api.getPluginOriginTypeMap());
        // The SaveParam is parsed only when the API has a non-empty save setting; otherwise
        // whatever the param already holds is kept.
        if (StringUtil.isNotEmpty(api.getSaveParam())) {
            param.setSaveParam(JSON.parseObject(api.getSaveParam(), SaveParam.class));
        }

        /*
         * 防重复提交校验（本次请求多次）
         *
         */
        ApiSave.checkRepeatJudgeKey(param);

        /*
         * 提交的内容防重复（相同内容的并发请求，获取锁失败则认为是重复请求）
         *
         */
        String inputPara = param.getInputParam();
        // When no raw input string is available, the mapped data list is serialised instead, so
        // identical requests still produce the same SHA-256 hash.
        if (StringUtil.isEmpty(inputPara)) {
            inputPara = JsonUtil.toStringBySortField(param.getDataList());
        }
        String hashKey = DigestUtils.sha256Hex(inputPara);

        // The key combines account, API id and content hash, so only requests with the same
        // content to the same API in the same account compete for one lock.
        String lockKey = RequestContext.get().getAccountId() + "_ChkRepSave_"
                + param.getRequest().getServiceApiData().getApiId() + "_" + hashKey;
        try (DLock lock = DLock.create(lockKey,
                "OpenApi.Save.CheckRepeatReq-" + param.getRequest().getHttpRequestUrl() + "_" + hashKey).fastMode()) {
            // When the lock is acquired, the request proceeds through the inherited execute; the
            // lock is closed when the try block exits on any path.
            if (lock.tryLock(5000L)) {
                return execute(param);
            }
            // If tryLock(5000L) fails, an identical request is assumed to be in progress and a
            // Data_Repeat_Execute failure is returned without saving.
            return ApiServiceData.ofFalse(ApiErrorCode.Data_Repeat_Execute.getStatusCode(),
                    ApiErrorCode.Data_Repeat_Execute.toString(), new OpenApiResponse(), 0L);
        }
    }

    @Override
    public ApiServiceData<ApiSaveResult> doExecute(ApiSaveParam<ApiSavePlugin> param) {
        // The bill count is checked before any plugin or save work runs.
        ApiServiceDataUtil.checkBillCount(param.getDataList().size());
        List<ApiSavePlugin> pluginList;
        // Plugins are chained: each preHandleRequestData receives the list returned by the
        // previous plugin, and the final list replaces the param's data.
        if (param.getPlugins().size() > 0) {
            List<Map<String, Object>> data = param.getDataList();
            pluginList = getPlugin(param);
            for (ApiSavePlugin plugin : pluginList) {
                data = plugin.preHandleRequestData(data);
            }
            param.setDataList(data);
        }

        // Timing starts after plugin preprocessing, so modelTimeCost covers only the SaveService
        // steps.
        long startTime = System.currentTimeMillis();
        SaveService service = new SaveService();
        try {
            service.initialize(param);
            service.preExecute();
            //执行数据创建或更新
            ApiSaveResult apiSaveResult = service.execute();
            long modelTimeCost = System.currentTimeMillis() - startTime;
            setSaveApiExtData(param);
            // One failed item makes the call a Data_Invalid failure that still carries the full
            // per-item response. An empty result list counts as all matched and returns success.
            boolean allMatch = apiSaveResult.getResult().stream().allMatch(ApiSaveItemData::isBillStatus);
            if (allMatch) {
                return ApiServiceData.ofTrue(ServiceApiContext.getResponse(apiSaveResult), modelTimeCost);
            }
            //有一些保存失败的结果，此操作也应该标记为失败
            return ApiServiceData.ofFalse(ApiErrorCode.Data_Invalid.getStatusCode(), apiSaveResult.fetchFirstErrorMessage(),
                    ServiceApiContext.getResponse(apiSaveResult), modelTimeCost);
        } finally {
            // Runs even when initialize, preExecute or execute throws.
            service.releasePageCache();
        }
    }

    private static void setSaveApiExtData(ApiSaveParam<ApiSavePlugin> param) {
        // Metric failures are logged and swallowed so they never change the save outcome.
        try {
            // 存入明细行数量
            int entryRowCount = ApiBeaconReporter.computeEntryRowCount(param.getDataList());
            ServiceApiContext.getContext().putExtData("entryRowCount", entryRowCount);
            // 存入数据总行数
            ServiceApiContext.getContext().putExtData("rowCount", param.getDataList().size());
        } catch (Exception e) {
            LOG.warn("保存操作埋点数据写入失败", e);
        }
    }

    /**
     * 标识是否需要配置的顺序对应上层json字段顺序
     *
     * @param optionsMap 用户自定义参数
     * @return 是否需要配置的顺序对应上层json字段顺序
     */
    private static boolean isInOrderFieldOfReq(Map<String, String> optionsMap) {
        // Only the exact lowercase string "true" enables ordered fields; "TRUE", a missing key or
        // a null map all give false.
        if (optionsMap != null) {
            String isInOrderFieldOfReq = optionsMap.get("isInOrderFieldOfReq");
            return "true".equals(isInOrderFieldOfReq);
        }
        return false;
    }

}
