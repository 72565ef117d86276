/*
 * Applies a configured row limit to OpenAPI queries, where -1 means unlimited. loadLimit wraps an
 * object load in a LoadLimitContext that is closed when the load returns. queryLimit asks for one
 * row more than the limit, so an extra row shows the limit was exceeded.
 */
package kd.bos.openapi.service.query;

import java.util.function.Function;
import java.util.function.Supplier;

import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.orm.dataentity.LoadLimit;
import kd.bos.orm.dataentity.LoadLimitContext;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class QueryApiLimitUtil {

    public static DynamicObject[] loadLimit(Supplier<DynamicObject[]> load){
        int maxRows = getMaxRows();
        // A negative setting becomes null and is passed as both limits to LoadLimit.
        Integer limit = maxRows < 0 ? null : maxRows;

        try(LoadLimitContext context = LoadLimit.limit(limit, limit, null)) {
            return load.get();
        }
    }

    public static DynamicObjectCollection queryLimit(Function<Integer, DynamicObjectCollection> query){
        // The query gets the limit plus one as its top: for example, a limit of 100 requests 101
        // rows, so a result of 101 rows exceeds the limit.
        DynamicObjectCollection collection = query.apply(getQueryTop());

        int maxRows = getMaxRows();
        int rowCount = collection.size();
        // A limit of 0 requests one row, so any row at all reaches CapacityLimiter.
        if(maxRows >= 0 && rowCount > maxRows){
            CapacityScene scene = new CapacityScene("openapi.query.rows.limit", null, maxRows, true, true, true);
            scene.setMessageAppend(false);
            CapacityLimiter.limit(scene, Long.MAX_VALUE,
                    ResManager.loadKDString("【Query服务读取行数限制】超出容量限制：最大限制[%1$s]", "QueryApiLimitUtil_0", ResSystemType.SERVICE.getType(), maxRows));
        }

        return collection;
    }

    private static int getQueryTop(){
        int maxRows = getMaxRows();
        return maxRows < 0 ? -1 : maxRows + 1;
    }

    private static int getMaxRows(){
        // Falls back to -1 when the setting is absent.
        return McConfigUtil.getPropertyByCurrent("openapi.query.rows.limit", Integer.class, -1);
    }
}
