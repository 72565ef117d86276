/*
 * Stand-in for the platform's property of a data entity type: a named value on each data entity,
 * stored in the column named by its alias (no alias: not stored).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();

    boolean isDbIgnore();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
