/*
 * Resolves a basedata primary key from field conditions supplied as a map. queryId turns the map
 * into equality filters for getPk. getPk checks a per-account local memory cache, then queries the
 * id column and records a context error when nothing matches. Found ids are cached under a key
 * built from the form id and the filter texts, so repeated lookups with the same conditions skip
 * the query.
 */
package kd.bos.openapi.service.save.service.convert.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.service.save.service.convert.FormatConverterContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ConvertUtil {

    /**
     * A nested map value becomes dotted field paths: {number=A01, org={number=100}} yields the
     * filters number = A01 and org.number = 100, passed together to getPk.
     */
    public static Object queryId(Map<String, Object> dataMap, IDataEntityProperty type, FormatConverterContext context) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, Object> stringObjectEntry : dataMap.entrySet()) {
            if(stringObjectEntry.getValue() instanceof Map) {
                Map<String, Object> ref = (Map)stringObjectEntry.getValue();
                for(Map.Entry<String, Object> objectEntry : ref.entrySet()) {
                    filters.add(new QFilter(MessageFormat.format("{0}.{1}",stringObjectEntry.getKey(), objectEntry.getKey()),"=", objectEntry.getValue()));
                }
            } else {
                filters.add(new QFilter(stringObjectEntry.getKey(), "=", stringObjectEntry.getValue()));
            }
        }

        // type must be a BasedataProp; any other property fails this cast with a
        // ClassCastException.
        return getPk(((BasedataProp) type).getBaseEntityId(), filters.toArray(new QFilter[filters.size()]), context);
    }

    private static Object getPk(String formId, QFilter[] filters, FormatConverterContext context){
		String cacheType = "basedata.pk";
		StringBuilder cacheKeyBuilder = new StringBuilder();
		Object retVal = null;
		String cacheKey = "";
		// The cache is consulted only with a non-empty form id and a non-null filter array;
		// otherwise cacheKey stays empty, the query still runs and nothing is cached. The same
		// conditions in a different map order give a different key.
		if(StringUtil.isNotEmpty(formId) && filters != null) {
			cacheKeyBuilder.append(formId);
			for(QFilter qFilter : filters) {
				cacheKeyBuilder.append("-");
				cacheKeyBuilder.append(qFilter.toString());
			}

			cacheKey = cacheKeyBuilder.toString();
			// 先从缓存中进行读取
			retVal = getLocalCache(cacheType).get(cacheKey);
			if(retVal != null) {
				return retVal;
			}
		}

		List<DynamicObject> ids = QueryServiceHelper.query(formId, "id", filters);
		// 未查询到数据的情况
		if(ids == null || ids.isEmpty()) {
			// No match adds a localized error to the context and leaves retVal null, so the caller
			// gets null rather than an exception.
			context.addErrorInfo(
					MessageFormat.format(ResManager.loadKDString("类型：{0}，根据条件{1}未查找到数据",
							                                             "Basedata_0",
							                                             "bos-open-service"),
							formId, Arrays.asList(filters)));
		} else if(ids.size() == 1) {
			// With one or more rows the first row's id is taken; when several match, which one
			// wins depends on the row order the query returns.
			retVal = ids.get(0).get("id");
		} else {
			// 查询到多行数按照第一次匹配的数据确实
			retVal = ids.get(0).get("id");
		}

		// Null results are never cached, so a missing record is queried again on every call.
		if(retVal != null && StringUtil.isNotEmpty(cacheKey)) {
			getLocalCache(cacheType).put(cacheKey, retVal);
		}
		return retVal;
	}

	/**
	 * 获取共享缓存
	 */
	private static LocalMemoryCache getLocalCache(String cacheType) {
		final int timeout = 60 * 10;
		int maxItemSize = 100000;
		int defaultCacheMemSize = 50;

		// 通过系统变量获得缓存大小设置
		String cacheSize = System.getProperty("openapi.basedataCacheSize", String.valueOf(defaultCacheMemSize));
		// The system property openapi.basedataCacheSize, default 50, becomes the maximum memory
		// size; the cache region name includes the account id, so each tenant gets its own cache.
		int nCacheSize = DataUtil.i(cacheSize);

		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(timeout);
		info.setMaxItemSize(maxItemSize);
		info.setMaxMemSize(nCacheSize);

		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("OpenAPI".concat(RequestContext.get().getAccountId()), cacheType, info);
	}
}
