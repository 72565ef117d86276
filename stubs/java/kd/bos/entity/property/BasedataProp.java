/*
 * Stand-in for the platform's basedata field: a reference to a record of another form. The data
 * entity keeps the id under "<name>_id" (see getRefIdProp) and the referenced record under the
 * name; the record is loaded when first read after only the id was set or loaded. Setting a
 * record, an id (number or text) or null all work.
 */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends FieldProp {

    private String baseEntityId;
    private final LongProp refIdProp = new RefIdProp();

    public BasedataProp() {
        super(DynamicObject.class);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /**
     * The id property "<name>_id", stored in the same column.
     */
    public DynamicProperty getRefIdProp() {
        return refIdProp;
    }

    @Override
    public Object getValue(Object dataEntity) {
        Map<String, Object> storage = ((DynamicObject) dataEntity).getDataStorage();
        Object value = storage.get(getName());
        Object id = storage.get(refIdProp.getName());
        if (value == null && !refIdProp.getValueComparator().compareValue(id)) {
            value = BusinessDataServiceHelper.loadSingle(id, baseEntityId);
            storage.put(getName(), value);
        }
        return value;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        if (value instanceof DynamicObject) {
            refIdProp.setValue(dataEntity, ((DynamicObject) value).getPkValue());
            ((DynamicObject) dataEntity).getDataStorage().put(getName(), value);
        } else {
            refIdProp.setValue(dataEntity, value);
        }
    }

    private class RefIdProp extends LongProp {

        @Override
        public String getName() {
            return BasedataProp.this.getName() + "_id";
        }

        @Override
        public String getAlias() {
            return BasedataProp.this.getAlias();
        }

        @Override
        public Object getValue(Object dataEntity) {
            Object id = super.getValue(dataEntity);
            return id == null ? 0L : id;
        }

        @Override
        public void setValue(Object dataEntity, Object value) {
            super.setValue(dataEntity, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            ((DynamicObject) dataEntity).getDataStorage().remove(BasedataProp.this.getName());
        }
    }
}
