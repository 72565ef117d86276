/*
 * Keeps a two-level cache for the save service: a tenant-scoped local memory cache holds one map
 * per entity number. Each entity map holds its creation time, blank data entities per org and
 * user, and cached basedata ids and objects with LRU timestamp maps. Every getter and putter goes
 * through getEntityCache, which creates the entity map or discards it after 30 minutes. Getters
 * return copies, and putters merge new entries while sweeping out those evicted from the LRU maps
 * or older than 30 minutes.
 */
package kd.bos.openapi.service.save.service.upper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.openapi.base.util.LocalCacheUtil;

/**
 * 功能描述：自带本地缓存的二级缓存，二级缓存有时间戳管理
 */
class ApiServiceLocalCache {

    /**
     * 本地缓存名
     */
    private static final String LOCALCACHE_ID = "ApiServiceLocalCache20";

    /**
     * 一级缓存的Key
     */
    private static final String TYPE_ENTITY_CACHE_TIME  = "CACHE_TIME";
    /**
     * These strings are keys inside each entity map and share it with the blank data keys, which
     * the BLANK_DATA prefix keeps from colliding with them.
     */
    private static final String TYPE_BLANK_DATAENTITY   = "BLANK_DATA";
    private static final String TYPE_BASE_PKS           = "BASE_PKS";
    private static final String LRU_BASE_PKS            = "LRU_BASE_PKS";
    private static final String TYPE_BASE_OBJ           = "BASE_OBJ";
    private static final String LRU_BASE_OBJ            = "LRU_BASE_OBJ";

    /**
     * 资源整理缓存配置
     * 使用本地缓存设置20分钟超时
     * 设置总缓存最大数量为20
     * 设置最大缓存空间为300
     */
    private static final int CACHE_TIME_OUT = 60 * 20;
    /**
     * Each entity number is one item in the tenant cache, so at most 20 entity maps are held per
     * tenant under this configuration.
     */
    private static final int CACHE_MAX_ITEM_SIZE = 20;
    private static final int CACHE_MAX_MEM_SIZE = 300;

    /**
     * 每个单据的缓存保持30分钟超时
     */
    private static final long ENTITY_CACHE_TIME_OUT = 1000 * 60 * 30;

    /**
     * 初始化数据缓存的有效时间30分钟
     */
    private static final long BLANK_DATA_TIME_OUT = 1000 * 60 * 30;

    /**
     * 单个单据的PKs最大缓存条目数
     */
    private static final int BASE_PKS_MAX_SIZE = 10000;

    /**
     * 单个单据的基础资料对象最大缓存条目数
     */
    private static final int BASE_OBJ_MAX_SIZE = 1000;

    /**
     * 一级缓存配置
     */
    private static final CacheConfigInfo info = new CacheConfigInfo();
    static {
        info.setTimeout(CACHE_TIME_OUT);
        info.setMaxItemSize(CACHE_MAX_ITEM_SIZE);
        info.setMaxMemSize(CACHE_MAX_MEM_SIZE);
        info.setTimeToLive(true);
    }

    /**
     * 获取一级缓存
     * @return
     */
    private static LocalMemoryCache getLocalCache() {
        /**
         * 这里按租户分缓存
         */
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),LOCALCACHE_ID, info);
    }

    /**
     * Reads a separate cache from LocalCacheUtil under the name ApiBlankDataEntity, keyed by
     * entity number, not the tenant cache that getEntityCache uses.
     */
    private static LocalMemoryCache getLocalCache(String entityNumber){
        return (LocalMemoryCache) LocalCacheUtil.getCacheByKey("ApiBlankDataEntity",entityNumber);
    }

    /**
     * 清除所有单据的缓存
     */
    protected static void clear(){
        getLocalCache().clear();
    }

    /**
     * 清除指定单据的缓存
     * @param entityNumber
     */
    protected static void clearEntityCache(String entityNumber) {
        // Clears the ApiBlankDataEntity cache for this entity and drops its entity map from the
        // tenant cache, with the blank data, ids and objects it holds.
        getLocalCache(entityNumber).clear();
        getLocalCache().remove(entityNumber);
    }

    /**
     * 功能说明：获取指定单据的二级缓存（自动创建/自动刷新时间戳）
     * @param entityNumber
     * @return
     */
    protected static Map<Object,Object> getEntityCache(String entityNumber) {
        LocalMemoryCache localMemoryCache = getLocalCache();

		// The entity map's own timestamp is set only at creation, so the map is rebuilt 30 minutes
		// after it was made, however often it is read in between.
		Map<Object,Object> entityCache = (Map<Object,Object>)localMemoryCache.get(entityNumber);

        /**
         * 每个单据的缓存保持30分钟超时
         * 单据缓存生成时间戳
         * 判断缓存时间
         */
        if(entityCache != null) {
            Date cacheTime = (Date) entityCache.get(TYPE_ENTITY_CACHE_TIME);

            // A map without a timestamp gets one now, which starts its 30-minute window.
            if(cacheTime == null) {
                entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
            } else if(isTimeOut(cacheTime, ENTITY_CACHE_TIME_OUT)) {
				// Expired maps are dropped whole, taking their blank data, ids and objects with
				// them. For example, a map created at 10:00 and read at 10:31 is replaced by an
				// empty one.
				localMemoryCache.remove(entityNumber);
				entityCache = null;
            }
        }

        if(entityCache == null) {
            // A ConcurrentHashMap lets concurrent requests for the same entity read and write the
            // entity map.
            entityCache = new ConcurrentHashMap<Object,Object>(4);
            entityCache.put(TYPE_ENTITY_CACHE_TIME, new Date());
            localMemoryCache.put(entityNumber, entityCache);
        }

        return entityCache;
    }

    /**
     * 功能说明：拼接初始化数据缓存的Key
     * @param orgId
     * @param userId
     * @return
     */
    private static String makeBlankDataEntityCacheKey(String orgId, String userId) {
        // For example, orgId 100 and userId 7 give the key BLANK_DATA_100_7, so each org and user
        // pair has its own blank data entry.
        return String.format("%s_%s_%s", TYPE_BLANK_DATAENTITY, orgId, userId);
    }

    /**
     * 功能说明：获取初始化数据（不超时）
     * @param entityNumber
     * @param orgId
     * @param userId
     * @return
     */
    protected static DynamicObject getBlankDataEntity(String entityNumber, String orgId, String userId) {
        Map<Object,Object> entityCache = getEntityCache(entityNumber);

        String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
        BlankDataEntityInfo blankDataEntityInfo = (BlankDataEntityInfo) entityCache.get(cacheKey);

        if(blankDataEntityInfo == null)
            return null;

        // An expired entry is not removed here; it stays until putBlankDataEntity overwrites it or
        // the entity map expires.
        if(isTimeOut(blankDataEntityInfo.getCacheTime(), BLANK_DATA_TIME_OUT))
            return null;

        return blankDataEntityInfo.getDataEntity();
    }

    /**
     * 功能说明：设置初始化数据缓存
     * @param entityNumber
     * @param orgId
     * @param userId
     * @param dataEntity
     */
    protected static void putBlankDataEntity(String entityNumber, String orgId, String userId, DynamicObject dataEntity) {
        Map<Object,Object> entityCache = getEntityCache(entityNumber);

        String cacheKey = makeBlankDataEntityCacheKey(orgId, userId);
        // Any earlier entry for the same org and user is replaced.
        entityCache.put(cacheKey, new BlankDataEntityInfo(dataEntity));
    }

    /**
     * 功能说明：获取基础资料Id缓存
     * @param entityNumber
     * @return
     */
    protected static Map<BasedataItem,Object> getBasePKs(String entityNumber) {
        Map<Object,Object> entityCache = getEntityCache(entityNumber);

        Map<BasedataItem,Object> cacheBasePKs = (Map<BasedataItem,Object>) entityCache.get(TYPE_BASE_PKS);
        if(cacheBasePKs == null)
            return null;

        // Callers get a HashMap copy, so changes to it never alter the cached map.
        return new HashMap<BasedataItem,Object>(cacheBasePKs);
    }

    protected static void putBasePKs(String entityNumber, Map<BasedataItem,Object> basePKs) {
        Map<Object,Object> entityCache = getEntityCache(entityNumber);

        Map<BasedataItem,Object> cacheBasePKs = (Map<BasedataItem,Object>) entityCache.get(TYPE_BASE_PKS);
        Map<BasedataItem,Long> lruBasePKs  = (Map<BasedataItem,Long>) entityCache.get(LRU_BASE_PKS);

        if(cacheBasePKs == null) {
            cacheBasePKs = new ConcurrentHashMap<BasedataItem,Object>();
            entityCache.put(TYPE_BASE_PKS, cacheBasePKs);
        }

        if(lruBasePKs == null) {
            // This access-ordered LinkedHashMap drops its least recently used key once it grows
            // past 10000 entries. A dropped key then has no timestamp, and the sweep below removes
            // it from cacheBasePKs. Concurrent saves of the entity share it, so every access is
            // synchronized.
            lruBasePKs = Collections.synchronizedMap(new LinkedHashMap<BasedataItem,Long>(BASE_PKS_MAX_SIZE, 0.75f, true){

                private static final long serialVersionUID = 1L;

                protected boolean removeEldestEntry(Map.Entry<BasedataItem,Long> pEldest) {
                    return size() > BASE_PKS_MAX_SIZE;
                }
            });

            entityCache.put(LRU_BASE_PKS, lruBasePKs);
        }

        /**
         * 更新唯一索引时间戳
         * 如果唯一索引已经不存在了
         * 或者超时了
         * 都删除对应的缓存条目
         */
        Long timestamp = System.currentTimeMillis();
        // Every incoming key is stamped, including keys whose value is null and is never stored.
        for(BasedataItem item : basePKs.keySet()) {
            lruBasePKs.put(item, timestamp);
        }

        Iterator<BasedataItem> it = cacheBasePKs.keySet().iterator();
        while(it.hasNext()) {
            // get on an access-ordered map also counts as a use, so the sweep moves every cached
            // key to the recent end of the LRU order.
            Long itemTimestamp = lruBasePKs.get(it.next());

            // A key last stamped at 10:00 is removed by a put at 10:31 unless that put includes it
            // again; the limit reuses the 30-minute blank data timeout.
            if(itemTimestamp == null || (timestamp - itemTimestamp > BLANK_DATA_TIME_OUT)) {
                it.remove();
            }
        }

        /**
         * 将新的缓存数据放入二级缓存
         */
        for(Map.Entry<BasedataItem, Object> entry : basePKs.entrySet()) {
            // ConcurrentHashMap rejects null keys and values, so such entries are skipped.
            if(entry.getKey() == null || entry.getValue() == null)
                continue;

            cacheBasePKs.put(entry.getKey(), entry.getValue());
        }
    }

    protected static Map<String, Map<Object,DynamicObject>> getBaseOBJs(String entityNumber) {
        Map<Object,Object> entityCache = getEntityCache(entityNumber);

        Map<String, Map<Object,DynamicObject>> cacheBaseObjs = (Map<String, Map<Object,DynamicObject>>) entityCache.get(TYPE_BASE_OBJ);
        if(cacheBaseObjs == null)
            return null;

        Map<String, Map<Object,DynamicObject>> baseObjs = new HashMap<String, Map<Object,DynamicObject>>(16);
        for(Map.Entry<String, Map<Object,DynamicObject>> bdType : cacheBaseObjs.entrySet()) {
            // Both the outer map and each type's inner map are copied, while the DynamicObject
            // values themselves are the cached instances.
            baseObjs.put(bdType.getKey(), new HashMap<Object,DynamicObject>(bdType.getValue()));
        }

        return baseObjs;
    }

    protected static void putBaseOBJs(String entityNumber, Map<String,Map<Object,DynamicObject>> baseObjs) {
        Map<Object,Object> entityCache = getEntityCache(entityNumber);

        Map<String,Map<Object,DynamicObject>> cacheBaseObjs = (Map<String,Map<Object,DynamicObject>>) entityCache.get(TYPE_BASE_OBJ);
        Map<Object,Long> lruBaseObjs  = (Map<Object,Long>) entityCache.get(LRU_BASE_OBJ);

        if(cacheBaseObjs == null) {
            cacheBaseObjs = new ConcurrentHashMap<String,Map<Object,DynamicObject>>(baseObjs.size());
            entityCache.put(TYPE_BASE_OBJ, cacheBaseObjs);
        }

        if(lruBaseObjs == null) {
            // The initial capacity is 10000, but eviction starts above 1000. One LRU map serves
            // every basedata type of the entity, so equal keys under different types share one
            // timestamp. Like the id LRU map, every access is synchronized.
            lruBaseObjs = Collections.synchronizedMap(new LinkedHashMap<Object,Long>(BASE_PKS_MAX_SIZE, 0.75f, true){

                private static final long serialVersionUID = 1L;

                protected boolean removeEldestEntry(Map.Entry<Object,Long> pEldest) {
                    return size() > BASE_OBJ_MAX_SIZE;
                }
            });

            entityCache.put(LRU_BASE_OBJ, lruBaseObjs);
        }

        /**
         * 将新的缓存数据放入二级缓存
         */
        for(Map.Entry<String,Map<Object,DynamicObject>> bdType : baseObjs.entrySet()) {
            Map<Object,DynamicObject> cacheBDType = cacheBaseObjs.get(bdType.getKey());
            if(cacheBDType == null) {
                cacheBDType = new ConcurrentHashMap<Object,DynamicObject>();
                cacheBaseObjs.put(bdType.getKey(), cacheBDType);
            }

            /**
             * 更新唯一索引时间戳
             */
            Long timestamp = System.currentTimeMillis();
            for(Object item : bdType.getValue().keySet()) {
                lruBaseObjs.put(item, timestamp);
            }

            Iterator<Object> it = cacheBDType.keySet().iterator();
            while(it.hasNext()) {
                Long itemTimestamp = lruBaseObjs.get(it.next());

                if(itemTimestamp == null || (timestamp - itemTimestamp > BLANK_DATA_TIME_OUT)) {
                    it.remove();
                }
            }

            /**
             * 新的数据回写缓存
             */
            for(Map.Entry<Object,DynamicObject> entry : bdType.getValue().entrySet()) {
                // Null keys or values are skipped because the ConcurrentHashMap cannot hold them.
                if(entry.getKey() == null || entry.getValue() == null)
                    continue;

                cacheBDType.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 功能说明：校验缓存是否超时
     * @param cacheTime
     * @param timeout_MS
     * @return
     */
    private static boolean isTimeOut(Date cacheTime, long timeout_MS) {
        Date now = new Date();
        long offset_MS = now.getTime() - cacheTime.getTime();

        // The comparison is strict: an age of exactly 30 minutes still counts as valid.
        if(offset_MS > timeout_MS)
            return true;

        return false;
    }
}
