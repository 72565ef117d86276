package kd.bos.openapi.api.params;

import kd.bos.openapi.api.plugin.ApiDeletePlugin;

/**
 * 删除API参数
 */
public class ApiDeleteParam extends BaseFilterParam<ApiDeletePlugin> {
}
