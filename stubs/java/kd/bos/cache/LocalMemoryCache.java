/*
 * Stand-in for the platform's local memory cache: the objects themselves (no copy), dropped when
 * their timeout has passed (counted from the put with time to live, else from the last read) and,
 * past the most items, the least recently used first. A timeout or size of 0 means no limit.
 */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final CacheConfigInfo config;
    private final Map<String, Object[]> items;

    LocalMemoryCache(CacheConfigInfo config) {
        this.config = config;
        this.items = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
                return config.getMaxItemSize() > 0 && size() > config.getMaxItemSize();
            }
        };
    }

    public synchronized Object get(String key) {
        Object[] item = items.get(key);
        if (item == null) {
            return null;
        }
        if (config.getTimeout() > 0 && System.currentTimeMillis() - (long) item[1] > config.getTimeout() * 1000L) {
            items.remove(key);
            return null;
        }
        if (!config.isTimeToLive()) {
            item[1] = System.currentTimeMillis();
        }
        return item[0];
    }

    public synchronized void put(String key, Object value) {
        items.put(key, new Object[] {value, System.currentTimeMillis()});
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }

    public synchronized void clear() {
        items.clear();
    }
}
