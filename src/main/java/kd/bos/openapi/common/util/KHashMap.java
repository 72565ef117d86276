/*
 * A serializable HashMap with fluent setters. create() gives a map of String keys, the form the
 * request data and script contexts take.
 */
package kd.bos.openapi.common.util;

import java.util.HashMap;
import java.util.Map;

public class KHashMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    public static KHashMap<String, Object> create() {
        return new KHashMap<>();
    }

    public KHashMap<K, V> set(K key, V value) {
        put(key, value);
        return this;
    }

    public KHashMap<K, V> setAll(Map<? extends K, ? extends V> map) {
        if (map != null) {
            putAll(map);
        }
        return this;
    }
}
