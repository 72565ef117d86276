/*
 * Stand-in for the platform's query service: flat rows of the selected fields of a form's records
 * (see ORM.query), their ids, their count. top < 0 means no limit. Permissions are granted and
 * basedata control is not rebuilt, so the "WithPermAndBdCtrl" variants query like the others.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return ORM.create().query(entityName, selectFields, filters, orderBys, 0, top);
    }

    public static DynamicObjectCollection queryWithPermAndBdCtrl(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top, String appId, Map<String, Object> customParam) {
        return query(entityName, selectFields, filters, orderBys, top);
    }

    /**
     * The first row, or null.
     */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject record : ORM.create().load(entityName, "id", filters, orderBys, 0, top)) {
            ids.add(record.getPkValue());
        }
        return ids;
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return ORM.create().load(entityName, "id", filters, null, 0, 1).length > 0;
    }

    public static int queryCountWithPermAndBdCtrl(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String appId, Map<String, Object> customParam, WithEntityEntryDistinctable distinctable) {
        return ORM.create().count(algoKey, entityName, selectFields, filters, distinctable);
    }
}
