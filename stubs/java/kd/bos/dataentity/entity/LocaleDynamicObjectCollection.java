/*
 * Stand-in for the platform's localized rows of a data entity ("multilanguagetext"): one row per
 * language, with "localeid" and the value of each multi-language field in that language.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public LocaleDynamicObjectCollection(DynamicObjectType dynamicObjectType) {
        super(dynamicObjectType);
    }
}
