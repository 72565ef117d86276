/*
 * Base holder shared by the API parameter types: the typed request, the form id of the business
 * object, string options, and the ordered plugin class names with each plugin's origin type. T
 * fixes the request data type. P bounds which plugin interface a subclass accepts, but here it is
 * only a type marker, because plugins are stored as class names. The options map, plugin list and
 * origin-type map start empty rather than null. Getters return the live collections, so callers
 * can add to them directly. A setter replaces the collection outright and can also put null back.
 */
package kd.bos.openapi.api.params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * API 实际调用出入参数：请求、业务对象、操作选项与插件配置
 *
 * @param <T> 请求数据类型
 * @param <P> 插件类型
 */
public class ApiParam<T, P extends ApiPlugin> {

    private OpenApiRequest<T> request;
    private String formId;
    private Map<String, String> optionsMap = new HashMap<>();
    private List<String> plugins = new ArrayList<>();
    private Map<String, Integer> pluginOriginTypeMap = new HashMap<>();

    public OpenApiRequest<T> getRequest() {
        return request;
    }

    public void setRequest(OpenApiRequest<T> request) {
        this.request = request;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public Map<String, String> getOptionsMap() {
        return optionsMap;
    }

    public void setOptionsMap(Map<String, String> optionsMap) {
        this.optionsMap = optionsMap;
    }

    /**
     * @return 插件类名，按配置顺序
     */
    public List<String> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<String> plugins) {
        this.plugins = plugins;
    }

    /**
     * @return 插件类名与插件来源类型，类型4为脚本插件
     */
    public Map<String, Integer> getPluginOriginTypeMap() {
        return pluginOriginTypeMap;
    }

    public void setPluginOriginTypeMap(Map<String, Integer> pluginOriginTypeMap) {
        this.pluginOriginTypeMap = pluginOriginTypeMap;
    }
}
