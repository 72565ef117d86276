/*
 * Bill web API plugin whose custom service returns the received parameters as the result message.
 */
package kd.bos.openapi.service.custom.demo;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;

/**
 * 实现IBillWebApiPlugin的自定义服务方法，返回传入参数的内容
 */
public class CustomVersionOneWebApi implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult apiResult = new ApiResult();
        // A null map and an empty map both give "params is null!".
        if (params != null
                && params.size() > 0) {
            apiResult.setMessage(params.toString());
            return apiResult;
        }

        apiResult.setMessage("params is null!");
        return apiResult;
    }
}
