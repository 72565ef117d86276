package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 脚本API参数
 */
public class ApiScriptParam extends ApiParam<Map<String, Object>, ApiPlugin> {
}
