/*
 * Stand-in for the platform's form configuration: the entity a form shows and the app it belongs to.
 */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final String entityTypeId;
    private final String appId;
    private final LocaleString caption;

    public FormConfig(String entityTypeId, String appId, LocaleString caption) {
        this.entityTypeId = entityTypeId;
        this.appId = appId;
        this.caption = caption;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
