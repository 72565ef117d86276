/*
 * Read-only view over a context map. Each getter reads a fixed key and casts it, and a missing key
 * gives null.
 */
package kd.bos.openapi.api.model;

import java.util.Map;

/**
 * 查询插件调整排序时的上下文：请求数据、请求头与当前排序
 */
public class ApiQueryOrderByModel {

    /**
     * Held by reference, so later changes to the map show through the getters.
     */
    private final Map<String, Object> context;

    public ApiQueryOrderByModel(Map<String, Object> context) {
        this.context = context;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getReqData() {
        return (Map<String, Object>) context.get("reqData");
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> getReqHeaders() {
        return (Map<String, String>) context.get("reqHeaders");
    }

    public String getOrderBy() {
        return (String) context.get("orderBy");
    }
}
