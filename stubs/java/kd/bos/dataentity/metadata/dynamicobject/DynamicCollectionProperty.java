/*
 * Stand-in for the platform's collection property (entries, multi-basedata): its value is a
 * collection of rows of the item type, created empty on first read.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
        super(DynamicObjectCollection.class);
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        Object value = super.getValue(dataEntity);
        if (value == null) {
            value = createCollection();
            ((DynamicObject) dataEntity).getDataStorage().put(getName(), value);
        }
        return value;
    }

    /**
     * The rows of the given collection become the rows of a new collection of this property.
     */
    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObjectCollection rows = createCollection();
        if (value != null) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        ((DynamicObject) dataEntity).getDataStorage().put(getName(), rows);
    }

    protected DynamicObjectCollection createCollection() {
        return new DynamicObjectCollection(itemType);
    }
}
