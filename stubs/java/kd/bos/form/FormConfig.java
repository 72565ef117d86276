/*
 * Stand-in for the platform's form configuration: the entity a form shows and the app it belongs to.
 */
package kd.bos.form;

public class FormConfig {

    private final String entityTypeId;
    private final String appId;

    public FormConfig(String entityTypeId, String appId) {
        this.entityTypeId = entityTypeId;
        this.appId = appId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getAppId() {
        return appId;
    }
}
