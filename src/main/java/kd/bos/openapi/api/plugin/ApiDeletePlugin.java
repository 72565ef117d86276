package kd.bos.openapi.api.plugin;

import java.util.Map;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 删除API插件
 */
public interface ApiDeletePlugin extends ApiPlugin {

    /**
     * 调整删除条件
     * @param filter API配置的删除条件
     * @param data 请求数据（只读）
     * @return 删除条件，不能为空
     */
    default QFilter getFilter(QFilter filter, Map<String, Object> data) {
        return filter;
    }
}
