package kd.bos.openapi.api;

import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.BaseFilterResult;

/**
 * 按过滤条件批量执行操作的API服务（提交、审核、反审核等）
 */
public interface BaseFilterApiService<P extends BaseFilterParam<? extends ApiPlugin>, R extends BaseFilterResult> extends ApiService<P, R> {
}
