/*
 * Save API plugin hook that may rewrite the request bills before saving; by default it passes them
 * through untouched.
 */
package kd.bos.openapi.api.plugin;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 保存API插件
 */
public interface ApiSavePlugin extends ApiPlugin {

    /**
     * 保存前预处理请求数据
     * @param dataList 请求数据
     * @return 处理后的请求数据
     */
    default List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> dataList) {
        return dataList;
    }
}
