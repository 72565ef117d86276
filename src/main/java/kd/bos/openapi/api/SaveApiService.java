package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveResult;

/**
 * 保存API服务
 */
public interface SaveApiService extends ApiService<ApiSaveParam<ApiSavePlugin>, ApiSaveResult> {
}
