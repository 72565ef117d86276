/*
 * Null-safe emptiness checks of collections and arrays.
 */
package kd.bos.openapi.common.util;

import java.util.Collection;

public class CollectionUtil {

    /**
     * Null counts as empty, so callers need no separate null check before using the collection.
     */
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    /**
     * The same rule for arrays; a primitive array such as int[] is not an Object[] and cannot be
     * passed here.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
