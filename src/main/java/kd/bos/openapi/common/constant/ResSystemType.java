/*
 * The resource systems whose names are passed to ResManager as the project of a text: the service
 * module's texts and the action module's texts.
 */
package kd.bos.openapi.common.constant;

public enum ResSystemType {
    SERVICE("bos-open-service"),
    ACTION("bos-open-action");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    /**
     * 资源所属系统名称
     */
    public String getType() {
        return type;
    }
}
