/*
 * Serializable API model holding an id, a number and a list of CustomModelXmlEntry lines; the
 * ApiModel and ApiParam annotations describe it and its fields to the custom API layer.
 */
package kd.bos.openapi.service.custom.demo;

import java.io.Serializable;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class CustomModelXml implements Serializable {
    private static final long serialVersionUID = 7033989135639512302L;

    @ApiParam(value = "ID")
    private Long id;

    @ApiParam(value = "编码")
    private String number;

    @ApiParam(value = "xml分录")
    private List<CustomModelXmlEntry> customModelXmlEntry;

    public CustomModelXml() {
    }

    /**
     * The given list is stored as passed, not copied, so later changes to it show up in this
     * model.
     */
    public CustomModelXml(Long id, String number, List<CustomModelXmlEntry> customModelXmlEntry) {
        this.id = id;
        this.number = number;
        this.customModelXmlEntry = customModelXmlEntry;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes this model.
     */
    public List<CustomModelXmlEntry> getCustomModelXmlEntry() {
        return customModelXmlEntry;
    }

    public void setCustomModelXmlEntry(List<CustomModelXmlEntry> customModelXmlEntry) {
        this.customModelXmlEntry = customModelXmlEntry;
    }
}
