/*
 * Stand-in for the platform's dynamic object type: a name and its properties; createInstance gives
 * a new data entity holding each property's default.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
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
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void registerProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    /**
     * The "id" property, or null for types without one (e.g. the rows of a query).
     */
    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String getVersion() {
        return "1";
    }
}
