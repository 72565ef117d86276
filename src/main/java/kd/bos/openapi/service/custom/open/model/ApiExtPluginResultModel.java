/*
 * Serializable result bean reporting the plugin state of one API. It carries the API id and its
 * entity type, two plugin lists taken from different fields, and a success flag with a message.
 * Callers fill it through setters, and nothing here checks that its parts are consistent.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * API扩展插件结果Model
 */
@ApiModel
public class ApiExtPluginResultModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("API主键Id")
    private Long apiId;

    @ApiParam("API实体类型")
    private String entityType;

    /**
     * Per its description, this list holds the plugins parsed from the page model's plugin field.
     */
    @ApiParam("当前页面模型中的扩展插件列表（plugin字段解析结果）")
    private List<ExtPluginItemModel> plugins;

    /**
     * Per its description, this list holds the checked plugins parsed from the hiddenplugin field,
     * so the two lists can differ.
     */
    @ApiParam("校验后保存到扩展表的插件列表（hiddenplugin字段解析结果）")
    private List<ExtPluginItemModel> hiddenPlugins;

    /**
     * This is a primitive boolean, so a fresh instance reports false until setSuccess(true) is
     * called, unlike the boxed fields, which start as null.
     */
    @ApiParam("操作是否成功")
    private boolean success;

    @ApiParam("提示信息")
    private String message;

    // Getter and Setter

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<ExtPluginItemModel> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<ExtPluginItemModel> plugins) {
        this.plugins = plugins;
    }

    public List<ExtPluginItemModel> getHiddenPlugins() {
        return hiddenPlugins;
    }

    public void setHiddenPlugins(List<ExtPluginItemModel> hiddenPlugins) {
        this.hiddenPlugins = hiddenPlugins;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
