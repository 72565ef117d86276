/*
 * The description and example that an @ApiContent gives a field of a model, overriding those of
 * the field's own @ApiParam.
 */
package kd.bos.openapi.base.custom.info;

public class CustomApiContent {

    private final String desc;
    private final String example;

    public CustomApiContent(String desc, String example) {
        this.desc = desc;
        this.example = example;
    }

    public String getDesc() {
        return desc;
    }

    public String getExample() {
        return example;
    }
}
