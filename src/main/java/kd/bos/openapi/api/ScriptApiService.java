package kd.bos.openapi.api;

import java.util.Map;

import kd.bos.openapi.api.params.ApiScriptParam;

/**
 * 脚本API服务
 */
public interface ScriptApiService extends ApiService<ApiScriptParam, Map<String, Object>> {
}
