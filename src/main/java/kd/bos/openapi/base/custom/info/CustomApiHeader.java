/*
 * A request header of a custom API endpoint, from its @ApiHeader: name, description and example.
 */
package kd.bos.openapi.base.custom.info;

public class CustomApiHeader {

    private final String name;
    private final String desc;
    private final String example;

    public CustomApiHeader(String name, String desc, String example) {
        this.name = name;
        this.desc = desc;
        this.example = example;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public String getExample() {
        return example;
    }
}
