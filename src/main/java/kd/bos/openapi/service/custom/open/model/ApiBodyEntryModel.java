/*
 * Serializable bean describing one body parameter of an API. Each private field has a
 * getter/setter pair and an @ApiParam description with an example, so the class doubles as a
 * documented model. Nothing here validates or converts values, and every field, the flags
 * included, may be null.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Body参数实体对象
 */
@ApiModel
public class ApiBodyEntryModel implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "参数名称（fparamname），必填", example = "serviceNumber")
    private String paramname;

    /**
     * The type is free text. The listed names are only documented, not enforced, so any string is
     * stored as given.
     */
    @ApiParam(value = "参数类型（fparamtype），必填：String/Long/Integer/Boolean/Decimal/Date/DateTime/Array<String>/Array<Long>/Array<Integer>/Entries/Flex", example = "String")
    private String paramtype;

    /**
     * This is a boxed Boolean, so an unset value stays null rather than defaulting to false, and
     * readers must handle null.
     */
    @ApiParam(value = "是否多值（fis_mul_value）", example = "false")
    private Boolean isMulValue;

    /**
     * The required flag is held as the string "1" or "0" rather than a boolean, so comparisons
     * must be made by string value.
     */
    @ApiParam(value = "必填（fmust）：1=是, 0=否，必填", example = "0")
    private String must;

    @ApiParam(value = "说明（fbodyparamdes），必填", example = "服务编码")
    private String bodyparamdes;

    @ApiParam(value = "示例（fexample），必填", example = "\"dbDdY\"")
    private String example;

    /**
     * The level is also kept as a string. Top-level parameters use "1", and the value is not
     * parsed or checked here.
     */
    @ApiParam(value = "层级（fbody_level），必填，顶层填1", example = "1")
    private String bodyLevel;

    /**
     * Like isMulValue, this is boxed and may be null when the caller omits it.
     */
    @ApiParam(value = "是否路径变量（fispathvariable）", example = "false")
    private Boolean ispathvariable;

    @ApiParam(value = "数据模型（fbody_data_model）", example = "")
    private String bodyDataModel;

    // Getter and Setter methods
    public String getParamname() {
        return paramname;
    }

    public void setParamname(String paramname) {
        this.paramname = paramname;
    }

    public String getParamtype() {
        return paramtype;
    }

    public void setParamtype(String paramtype) {
        this.paramtype = paramtype;
    }

    /**
     * Because the getter is named getIsMulValue, bean-style tools see a property called isMulValue
     * rather than mulValue.
     */
    public Boolean getIsMulValue() {
        return isMulValue;
    }

    public void setIsMulValue(Boolean isMulValue) {
        this.isMulValue = isMulValue;
    }

    public String getMust() {
        return must;
    }

    public void setMust(String must) {
        this.must = must;
    }

    public String getBodyparamdes() {
        return bodyparamdes;
    }

    public void setBodyparamdes(String bodyparamdes) {
        this.bodyparamdes = bodyparamdes;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public String getBodyLevel() {
        return bodyLevel;
    }

    public void setBodyLevel(String bodyLevel) {
        this.bodyLevel = bodyLevel;
    }

    public Boolean getIspathvariable() {
        return ispathvariable;
    }

    public void setIspathvariable(Boolean ispathvariable) {
        this.ispathvariable = ispathvariable;
    }

    public String getBodyDataModel() {
        return bodyDataModel;
    }

    public void setBodyDataModel(String bodyDataModel) {
        this.bodyDataModel = bodyDataModel;
    }
}
