/*
 * Stand-in for the platform's basedata lookup key: a record of a basedata form given by the value
 * of one of its properties ("id", "number", "name", ...). Equal keys find the same record.
 */
package kd.bos.entity.datamodel;

import java.util.Objects;

public class BasedataItem {

    private final String entityNumber;
    private final String property;
    private final Object value;

    public BasedataItem(String entityNumber, String property, Object value) {
        this.entityNumber = entityNumber;
        this.property = property;
        this.value = value;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BasedataItem)) {
            return false;
        }
        BasedataItem other = (BasedataItem) o;
        return entityNumber.equals(other.entityNumber) && property.equals(other.property) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityNumber, property, value);
    }
}
