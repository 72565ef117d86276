package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiDeleteParam;
import kd.bos.openapi.api.result.ApiDeleteResult;

/**
 * 删除API服务
 */
public interface DeleteApiService extends ApiService<ApiDeleteParam, ApiDeleteResult> {
}
