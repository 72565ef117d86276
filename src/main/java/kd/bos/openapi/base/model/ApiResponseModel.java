/*
 * Adds the privacy transform tag to a parameter; OpenApiDataUtil fills one per response entry row
 * from resptranstag.
 */
package kd.bos.openapi.base.model;

/**
 * API的一个响应参数
 */
public class ApiResponseModel extends BaseApiParamModel {

    private static final long serialVersionUID = 1L;

    private String transTag;

    /**
     * @return 隐私数据的转换标记，为空时不转换
     */
    public String getTransTag() {
        return transTag;
    }

    public void setTransTag(String transTag) {
        this.transTag = transTag;
    }
}
