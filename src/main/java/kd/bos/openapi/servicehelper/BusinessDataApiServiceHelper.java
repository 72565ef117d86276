/*
 * Reads one data package by primary key through the platform's cached load, returning null when
 * nothing matches.
 */
package kd.bos.openapi.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * API读取业务数据
 */
public class BusinessDataApiServiceHelper {

    /**
     * 按主键从缓存读取一个数据包
     * @param pk 主键
     * @param type 数据包的类型
     * @return 数据包，不存在时为null
     */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        // Loads only the id field of the type's entity from the cache, filtered on id equal to pk.
        Map<Object, DynamicObject> found = BusinessDataServiceHelper.loadFromCache(type.getName(), "id",
                new QFilter("id", "=", pk).toArray());
        // An empty result gives null; otherwise the first value of the map is returned.
        return found.isEmpty() ? null : found.values().iterator().next();
    }
}
