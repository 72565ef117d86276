/*
 * Serializable request bean that identifies one API and carries the extension plugins to apply to
 * it. The API can be named by primary key or by URL path, and the plugin list is stored as given.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * API扩展插件请求Model
 */
@ApiModel
public class ApiExtPluginModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The description states that apiId takes priority when both apiId and urlformat are supplied.
     * This bean only holds both values.
     */
    @ApiParam(value = "API主键Id（与urlformat二选一，优先使用apiId）", example = "1234567890")
    private Long apiId;

    @ApiParam(value = "API的urlformat路径（与apiId二选一），如：/api/xxx/yyy", example = "/api/xxx/yyy")
    private String urlformat;

    /**
     * The description marks this list as required for setExtPlugin only, so it may be null in
     * other requests.
     */
    @ApiParam("扩展插件列表（setExtPlugin时必填）")
    private List<ExtPluginItemModel> plugins;

    // Getter and Setter

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public String getUrlformat() {
        return urlformat;
    }

    public void setUrlformat(String urlformat) {
        this.urlformat = urlformat;
    }

    public List<ExtPluginItemModel> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<ExtPluginItemModel> plugins) {
        this.plugins = plugins;
    }
}
