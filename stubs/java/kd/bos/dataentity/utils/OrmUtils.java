/*
 * Stand-in for the platform's data entity helpers: a deep copy of a record with its entry and
 * multi-basedata rows and multi-language texts (referenced records are shared).
 */
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class OrmUtils {

    /**
     * The copy; with clearPrimaryKeyValue the ids of the copy and of its rows are unset. All
     * properties are stored ones here, so onlyDbProperty changes nothing.
     */
    public static DynamicObject clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(dataEntity.getDataEntityType());
        copy.getDataStorage().clear();
        for (Map.Entry<String, Object> e : dataEntity.getDataStorage().entrySet()) {
            Object value = e.getValue();
            DynamicProperty p = dataEntity.getDataEntityType().getProperty(e.getKey());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = (DynamicObjectCollection) p.getValue(copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(clone(row, onlyDbProperty, clearPrimaryKeyValue));
                }
            } else if (value instanceof LocaleString) {
                LocaleString text = new LocaleString();
                text.putAll((LocaleString) value);
                copy.getDataStorage().put(e.getKey(), text);
            } else {
                copy.getDataStorage().put(e.getKey(), value);
            }
        }
        if (clearPrimaryKeyValue && copy.getDataEntityType().getPrimaryKey() != null) {
            copy.set(copy.getDataEntityType().getPrimaryKey(), null);
        }
        return copy;
    }
}
