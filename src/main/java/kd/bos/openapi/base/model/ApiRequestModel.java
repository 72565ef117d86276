/*
 * Adds the request-only settings to a parameter; OpenApiDataUtil fills one per body entry row.
 */
package kd.bos.openapi.base.model;

/**
 * API的一个请求参数
 */
public class ApiRequestModel extends BaseApiParamModel {

    private static final long serialVersionUID = 1L;

    /**
     * True only when the row's must text is "1".
     */
    private boolean must;
    private boolean key;
    /**
     * Null when the record has an empty default, otherwise the default's text.
     */
    private Object paramDefaultValue;

    /**
     * @return 是否必填
     */
    public boolean isMust() {
        return must;
    }

    public void setMust(boolean must) {
        this.must = must;
    }

    /**
     * @return 是否保存时的判重字段
     */
    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }

    public Object getParamDefaultValue() {
        return paramDefaultValue;
    }

    public void setParamDefaultValue(Object paramDefaultValue) {
        this.paramDefaultValue = paramDefaultValue;
    }
}
