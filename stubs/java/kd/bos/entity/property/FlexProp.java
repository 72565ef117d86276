/*
 * Stand-in for the platform's flex field: a reference to a record of its flex data form.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexProp extends BasedataProp {

    public DynamicObjectType getFlexDataType() {
        return getComplexType();
    }
}
