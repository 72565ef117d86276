/*
 * Keeps values in a process-wide map, keyed by account, region and key, each with an expiry time.
 */
package kd.bos.openapi.base.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 本进程内按账套、区域与键缓存对象（不复制），超时后失效
 */
public class LocalCacheUtil {

    /**
     * Each value is a pair: the object, then its expiry as epoch milliseconds.
     */
    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    /**
     * @return 缓存的对象，没有或已超时时为null
     */
    public static Object getCacheByKey(String region, String key) {
        Object[] item = CACHE.get(cacheKey(region, key));
        // Expired entries are not removed; they read as null until they are set again.
        if (item == null || System.currentTimeMillis() > (long) item[1]) {
            return null;
        }
        return item[0];
    }

    /**
     * @param timeout 超时秒数
     */
    public static void setCacheByKey(String region, String key, Object value, int timeout) {
        // A timeout of 60 stores now plus 60000 ms; multiplying by 1000L keeps large timeouts from
        // overflowing int.
        CACHE.put(cacheKey(region, key), new Object[] {value, System.currentTimeMillis() + timeout * 1000L});
    }

    private static String cacheKey(String region, String key) {
        return RequestContext.get().getAccountId() + "/" + region + "/" + key;
    }
}
