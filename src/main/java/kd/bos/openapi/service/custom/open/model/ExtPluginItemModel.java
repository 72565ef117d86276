/*
 * Serializable description of one extension plugin: its class name, how it was written, the
 * interface types it implements, a description, and an enabled flag. Only className carries a
 * bean-validation constraint. enabled starts as true, so a new instance is enabled unless it is
 * switched off.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotEmpty;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * @Description: 扩展插件条目模型
 */
@ApiModel
public class ExtPluginItemModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotEmpty
    @ApiParam(value = "插件类全限定名", required = true, example = "kd.bos.xxx.MyPlugin")
    private String className;

    @ApiParam(value = "插件编写方式：0=Java，1=KingdeeScript", example = "0")
    private Integer originType;

    /**
     * Names are free text; the three documented values are not enforced, and null is allowed.
     */
    @ApiParam(value = "插件接口类型列表，可选值：ApiPlugin、ApiSerializerPlugin、ApiDeserializerPlugin", example = "[\"ApiSerializerPlugin\"]")
    private List<String> types;

    @ApiParam(value = "插件描述（对应主表plugin字段的Description，不填时默认取className）", example = "序列化插件")
    private String description;

    /**
     * A primitive set to true in its initializer, so leaving it unset means enabled, never null.
     */
    @ApiParam(value = "是否启用（写入主表plugin字段时生效，默认true）", example = "true")
    private boolean enabled = true;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public Integer getOriginType() {
        return originType;
    }

    public void setOriginType(Integer originType) {
        this.originType = originType;
    }

    public List<String> getTypes() {
        return types;
    }

    public void setTypes(List<String> types) {
        this.types = types;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
