package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;

/**
 * OpenApi service: runs one API call of a given param type
 *
 * @param <P> API 调用参数
 * @param <R> API 返回数据
 */
public interface ApiService<P extends ApiParam<?, ? extends ApiPlugin>, R> {

    /**
     * 执行API服务
     * @param param API 实际调用出入参数
     * @return API 返回结果集均封装为ApiServiceData
     */
    ApiServiceData<R> executeService(P param);

    /**
     * API服务的实际执行逻辑
     * @param param API 实际调用出入参数
     * @return API 返回结果
     */
    ApiServiceData<R> doExecute(P param);
}
