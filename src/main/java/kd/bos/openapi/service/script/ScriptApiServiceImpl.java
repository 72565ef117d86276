/*
 * Runs APIs whose behavior is defined by a script stored on the ApiModel cached for the request
 * URL. doExecute deep-copies the request data into a context map, exposes a second copy to the
 * script as $api.request.data, evaluates the script and builds the response from the context.
 * execute2 takes the raw response and reshapes its data with the model's response definitions,
 * applying privacy mapping when it is configured.
 */
package kd.bos.openapi.service.script;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.action.api.script.ApiScriptUtil;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.action.util.PrivacyTransDataUtil;
import kd.bos.openapi.api.ScriptApiService;
import kd.bos.openapi.api.params.ApiScriptParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.dataservice.OpenApiDataUtil;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.base.script.OpenApiScript;
import kd.bos.openapi.common.util.KHashMap;
import kd.bos.openapi.service.AbstractApiService;
import kd.bos.openapi.service.context.ServiceApiContext;

import org.apache.commons.lang3.SerializationUtils;

public class ScriptApiServiceImpl extends AbstractApiService<ApiScriptParam, Map<String, Object>> implements ScriptApiService {
    private static final Log LOG = LogFactory.getLog(ScriptApiServiceImpl.class);

    @Override
    public ApiServiceData<Map<String, Object>> execute2(ApiScriptParam param) {
        ApiServiceData<Map<String, Object>> serviceData = this.execute(param);
        // 取出自定义script与response模型中的配置数据进行生成返回值
        String url = param.getRequest().getServiceApiData().getUrl();
        ApiModel api = OpenApiDataUtil.getApiModelFromCache(url);
        List<ApiResponseModel> responseList = api.getResponseList();
        Map<String, Object> result = ApiScriptUtil.getResult(serviceData.getResponse().getData(), responseList);
        // The privacy mapping applies only when the global privacy switch is on and some response
        // definition carries the trans-data tag; otherwise the reshaped map is used directly.
        if (PrivacyTransDataUtil.isPrivacyTransData() && PrivacyTransDataUtil.isConfigTransDataTag(responseList)) {
            Map<String, Object> mappingResult = DataMappingUtil.privacyTransDataMappingResult(result, responseList, false);
            serviceData.getResponse().setData(mappingResult);
        } else {
            serviceData.getResponse().setData(result);
        }

        return serviceData;
    }

    @Override
    public ApiServiceData<Map<String, Object>> doExecute(ApiScriptParam param) {
        OpenApiScript script = OpenApiDataUtil.getApiModelFromCache(param.getRequest().getServiceApiData().getUrl()).getApiScript();

        // The serialization clone keeps script edits away from the request's own data. Every value
        // must be Serializable or SerializationUtils throws.
        KHashMap<String, Object> ctx = SerializationUtils.clone(KHashMap.create().setAll(param.getRequest().getData()));
        // The measured time covers only variable setup and script evaluation, not the model lookup
        // or the cloning.
        long startTime = System.currentTimeMillis();
        if (script != null) {
            // The separate clone placed under $api means top-level edits to ctx by the script do
            // not change $api.request.data, and the reverse also holds.
            initScriptVar(ctx, param);
            script.eval(ctx);
        }
        long endTime = System.currentTimeMillis();
        // With no script, the response is built from the copied request data alone.
        return ApiServiceData.ofTrue(ServiceApiContext.getResponse(ctx), startTime, endTime);
    }

    private static void initScriptVar(KHashMap<String, Object> ctx, ApiScriptParam param) {
        try {
            Map<String, Object> request = new HashMap<>(1);
            request.put("data", SerializationUtils.clone(KHashMap.create().setAll(param.getRequest().getData())));

            Map<String, Object> api = new HashMap<>(1);
            api.put("request", request);
            ctx.put("$api", api);
        } catch (Throwable e) {
            LOG.error(e);
        }
    }

}
