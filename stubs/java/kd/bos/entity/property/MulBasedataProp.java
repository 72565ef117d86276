/*
 * Stand-in for the platform's multi-basedata field: rows each holding one reference in
 * "fbasedataid" (and its id in "fbasedataid_id"), stored in a table of fid, fpkid, fbasedataid.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {

    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    protected DynamicObjectCollection createCollection() {
        return new MulBasedataDynamicObjectCollection(getDynamicCollectionItemPropertyType());
    }
}
