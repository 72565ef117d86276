package kd.bos.openapi.api.plugin;

import java.util.Map;

import kd.bos.openapi.api.model.ApiQueryOrderByModel;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 查询API插件
 */
public interface ApiQueryPlugin extends ApiPlugin {

    /**
     * 调整查询条件
     * @param filter API配置的查询条件
     * @param data 请求数据（只读）
     * @return 查询条件
     */
    default QFilter getFilter(QFilter filter, Map<String, Object> data) {
        return filter;
    }

    /**
     * 调整排序
     * @param model 请求数据、请求头与当前排序
     * @return 排序
     */
    default String getOrderBy(ApiQueryOrderByModel model) {
        return model.getOrderBy();
    }
}
