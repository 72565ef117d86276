/*
 * Serializable bean pairing an error code with its description, documented through @ApiParam for
 * model generation. Both fields are plain strings with getters and setters, and neither is
 * validated here.
 */
package kd.bos.openapi.service.custom.open.model;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 错误码实体对象
 */
@ApiModel
public class ApiErrorCodeEntryModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the code itself, for example PARAM_MISSING, the same code the controller returns when
     * a required argument is blank.
     */
    @ApiParam(value = "错误码（ferrorcode）", example = "PARAM_MISSING")
    private String errorcode;

    @ApiParam(value = "描述（ferrorcodedesc）", example = "参数缺失")
    private String errorcodedesc;

    // Getter and Setter methods
    public String getErrorcode() {
        return errorcode;
    }

    public void setErrorcode(String errorcode) {
        this.errorcode = errorcode;
    }

    public String getErrorcodedesc() {
        return errorcodedesc;
    }

    public void setErrorcodedesc(String errorcodedesc) {
        this.errorcodedesc = errorcodedesc;
    }
}
