/*
 * Serializable API model for one entry line of CustomModelXml, holding an id and a required
 * number.
 */
package kd.bos.openapi.service.custom.demo;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CustomModelXmlEntry implements Serializable {
    private static final long serialVersionUID = 7033389135639512302L;

    @ApiParam(value = "ID")
    private Long idEn;

    /**
     * Under bean validation the number must be non-null and contain at least one non-whitespace
     * character; ApiParam also marks it required.
     */
    @NotBlank
    @ApiParam(value = "编码", required = true)
    private String numberEn;

    public CustomModelXmlEntry() {
    }

    public CustomModelXmlEntry(Long idEn, String numberEn) {
        this.idEn = idEn;
        this.numberEn = numberEn;
    }

    public Long getIdEn() {
        return idEn;
    }

    public void setIdEn(Long idEn) {
        this.idEn = idEn;
    }

    public String getNumberEn() {
        return numberEn;
    }

    public void setNumberEn(String numberEn) {
        this.numberEn = numberEn;
    }
}
