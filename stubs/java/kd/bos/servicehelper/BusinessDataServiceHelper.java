/*
 * Stand-in for the platform's business data service: whole records of a form, new or loaded (see
 * ORM for filters, order and paging; a page index counts pages of pageSize). The selected fields
 * are not needed here, since records are always loaded whole. Permissions are granted (see the
 * permission stand-in) and basedata control is not rebuilt, so the "WithPermAndBdCtrl" variants
 * load like the others. Nothing is cached: loadFromCache loads.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /**
     * A new record with the defaults of its fields and empty entries; it has no id until saved.
     */
    public static DynamicObject newDynamicObject(String entityName) {
        return (DynamicObject) EntityMetadataCache.getDataEntityType(entityName).createInstance();
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.create().load(entityName, selectProperties, filters, null, 0, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int pageIndex,
            int pageSize) {
        return ORM.create().load(entityName, selectProperties, filters, orderBy, pageIndex * pageSize, pageSize);
    }

    public static DynamicObject[] loadWithPermAndBdCtrl(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize, String appId, Map<String, Object> customParam) {
        return load(entityName, selectProperties, filters, orderBy, pageIndex, pageSize);
    }

    /**
     * The records of the given ids that exist.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.load(EntityMetadataCache.getDataEntityType(type.getName()), pks).toArray(new DynamicObject[0]);
    }

    /**
     * The record of that id, or null when there is none.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> found = DataStore.load(EntityMetadataCache.getDataEntityType(entityName), new Object[] {pk});
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /**
     * The records that pass the filters, by id.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject record : load(entityName, selectProperties, filters)) {
            found.put(record.getPkValue(), record);
        }
        return found;
    }
}
