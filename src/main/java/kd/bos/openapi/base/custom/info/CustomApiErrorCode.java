/*
 * An error code of a custom API endpoint, from its @ApiErrorCode: code and description.
 */
package kd.bos.openapi.base.custom.info;

public class CustomApiErrorCode {

    private final String code;
    private final String desc;

    public CustomApiErrorCode(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
