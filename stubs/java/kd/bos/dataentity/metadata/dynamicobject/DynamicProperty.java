/*
 * Stand-in for the platform's dynamic property: its value lives in the data entity's storage under
 * the property name. Subclasses convert what is set to their Java type and give their default.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Cloneable {

    private String name;
    private String alias;
    private LocaleString displayName;
    private Class<?> propertyType;

    protected DynamicProperty(Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    public DynamicProperty(String name, Class<?> propertyType) {
        this(propertyType);
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public boolean isDbIgnore() {
        return alias == null || alias.isEmpty();
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).getDataStorage().get(getName());
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).getDataStorage().put(getName(), convert(value));
    }

    /**
     * The value a new data entity starts with.
     */
    public Object getDefValue() {
        return null;
    }

    protected Object convert(Object value) {
        return value;
    }

    /**
     * A shallow copy, for types built from a part of another type.
     */
    public DynamicProperty copy() {
        try {
            return (DynamicProperty) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
