/*
 * Stand-in for the platform's ORM of log bills. Log bills are stored like any other form here, so
 * a query loads their records (see ORM): filters, then the page of pageSize at pageIndex (from 0).
 */
package kd.bos.logorm;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int pageIndex, int pageSize) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName));
        rows.addAll(Arrays.asList(ORM.create().load(entityName, selectFields, filters, null, pageIndex * pageSize, pageSize)));
        return rows;
    }
}
