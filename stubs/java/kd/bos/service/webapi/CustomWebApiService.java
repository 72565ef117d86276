/*
 * Stand-in for the platform's custom web API services of bills: the service is the
 * IBillWebApiPlugin listed in META-INF/services/kd.bos.bill.IBillWebApiPlugin whose class has the
 * service name as its simple or full name (the services are not kept by app here).
 */
package kd.bos.service.webapi;

import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;

public class CustomWebApiService {

    /**
     * Calls the service with the arguments (a JSON object, may be empty) and answers the JSON of
     * its result map (see ApiResult.toMap).
     */
    @SuppressWarnings("unchecked")
    public String call(String appId, String serviceName, String args) {
        for (IBillWebApiPlugin plugin : ServiceLoader.load(IBillWebApiPlugin.class)) {
            if (plugin.getClass().getSimpleName().equals(serviceName) || plugin.getClass().getName().equals(serviceName)) {
                Map<String, Object> params = args == null || args.isBlank() ? null : SerializationUtils.fromJsonString(args, Map.class);
                ApiResult result = plugin.doCustomService(params);
                return SerializationUtils.toJsonString(ApiResult.toMap(WebApiHelper.convertStatusApiResult(result)));
            }
        }
        throw new KDException(String.format(ResManager.loadKDString("自定义服务%s不存在。", "CustomWebApiService_0",
                "bos-webapi"), serviceName));
    }
}
