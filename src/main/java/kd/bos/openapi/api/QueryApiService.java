package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.result.ApiQueryResult;

/**
 * 查询API服务
 */
public interface QueryApiService extends ApiService<ApiQueyParam, ApiQueryResult> {
}
