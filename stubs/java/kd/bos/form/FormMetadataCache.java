/*
 * Stand-in for the platform's form metadata cache: every form here shows the entity of the same
 * number (see EntityMetadataCache for the metadata files).
 */
package kd.bos.form;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        return new FormConfig(type.getName(), type.getAppId());
    }
}
