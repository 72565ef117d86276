/*
 * Serializable bean describing one request header of an API: its name, a default value, a
 * description and an example value. Each field is a plain string with a getter and setter,
 * documented through @ApiParam. Nothing is validated, so any field may be null.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * Header参数实体对象
 */
@ApiModel
public class ApiHeaderEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam(value = "参数名称（fheadername）", example = "Content-Type")
    private String headername;

    /**
     * The default value and the example value below are separate fields. Both show
     * application/json in their examples, but they are stored independently.
     */
    @ApiParam(value = "默认值（fheaderdefaultvalue）", example = "application/json")
    private String headerdefaultvalue;

    @ApiParam(value = "说明（fheaderdes）", example = "内容格式")
    private String headerdes;

    /**
     * This field holds the sample shown to users, which need not match headerdefaultvalue.
     */
    @ApiParam(value = "参数示例（fheadervalue）", example = "application/json")
    private String headervalue;

    // Getter and Setter methods
    public String getHeadername() {
        return headername;
    }

    public void setHeadername(String headername) {
        this.headername = headername;
    }

    public String getHeaderdefaultvalue() {
        return headerdefaultvalue;
    }

    public void setHeaderdefaultvalue(String headerdefaultvalue) {
        this.headerdefaultvalue = headerdefaultvalue;
    }

    public String getHeaderdes() {
        return headerdes;
    }

    public void setHeaderdes(String headerdes) {
        this.headerdes = headerdes;
    }

    public String getHeadervalue() {
        return headervalue;
    }

    public void setHeadervalue(String headervalue) {
        this.headervalue = headervalue;
    }
}
