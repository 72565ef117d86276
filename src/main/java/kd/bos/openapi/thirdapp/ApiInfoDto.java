/*
 * Holds two boxed ids, entryId and apiServiceId, each null until set.
 */
package kd.bos.openapi.thirdapp;

/**
 * 第三方应用允许调用的API
 */
public class ApiInfoDto {

    private Long entryId;
    private Long apiServiceId;

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public Long getApiServiceId() {
        return apiServiceId;
    }

    public void setApiServiceId(Long apiServiceId) {
        this.apiServiceId = apiServiceId;
    }
}
