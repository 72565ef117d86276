/*
 * Serializable bean describing one response parameter of an API. It mirrors the body-parameter
 * model, with a name, type, multi-value flag, description, example, level and data model, but it
 * has no path-variable flag. Fields are stored as given through getters and setters, and none is
 * validated or converted.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 响应参数实体对象
 */
@ApiModel
public class ApiRespEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "参数名称（frespparamname），必填", example = "status")
    private String respparamname;

    /**
     * The type is free text. Its documented example is the lowercase "boolean" while the list
     * shows "Boolean", and nothing here normalises case.
     */
    @ApiParam(value = "参数类型（frespparamtype），必填：String/Long/Integer/Boolean/Decimal/Date/DateTime/Array<Integer>/Array<Long>/Array<String>/Entries/Flex", example = "boolean")
    private String respparamtype;

    /**
     * This is a boxed Boolean, so an omitted value stays null rather than false.
     */
    @ApiParam(value = "是否多值（fis_resp_mul_value）", example = "false")
    private Boolean isRespMulValue;

    @ApiParam(value = "说明（frespdes），必填", example = "状态：true - 成功，false - 失败")
    private String respdes;

    /**
     * The example is held as a string even when it shows a boolean or a number.
     */
    @ApiParam(value = "示例（frespexample），必填", example = "false")
    private String respexample;

    /**
     * The level is kept as a string. Top-level entries use "1", and the value is not parsed or
     * checked here.
     */
    @ApiParam(value = "层级（fresp_level），必填，顶层填1", example = "1")
    private String respLevel;

    @ApiParam(value = "数据模型（fresp_data_model）", example = "")
    private String respDataModel;

    // Getter and Setter methods
    public String getRespparamname() {
        return respparamname;
    }

    public void setRespparamname(String respparamname) {
        this.respparamname = respparamname;
    }

    public String getRespparamtype() {
        return respparamtype;
    }

    public void setRespparamtype(String respparamtype) {
        this.respparamtype = respparamtype;
    }

    /**
     * Because the getter is named getIsRespMulValue, bean-style tools see a property called
     * isRespMulValue.
     */
    public Boolean getIsRespMulValue() {
        return isRespMulValue;
    }

    public void setIsRespMulValue(Boolean isRespMulValue) {
        this.isRespMulValue = isRespMulValue;
    }

    public String getRespdes() {
        return respdes;
    }

    public void setRespdes(String respdes) {
        this.respdes = respdes;
    }

    public String getRespexample() {
        return respexample;
    }

    public void setRespexample(String respexample) {
        this.respexample = respexample;
    }

    public String getRespLevel() {
        return respLevel;
    }

    public void setRespLevel(String respLevel) {
        this.respLevel = respLevel;
    }

    public String getRespDataModel() {
        return respDataModel;
    }

    public void setRespDataModel(String respDataModel) {
        this.respDataModel = respDataModel;
    }
}
