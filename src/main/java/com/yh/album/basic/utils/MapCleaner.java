/*
 * Removes entries from a map in place when their value is null or empty: a zero-length string, an
 * empty collection, an empty map or a zero-length object array. Each value is checked one level
 * deep only, so a non-empty nested map is kept even if all its own values are empty.
 */
package com.yh.album.basic.utils;

import android.text.TextUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 清理map集合的工具类
 *
 *
 */
public class MapCleaner {

    /**
     * 删除空值的entry
     *
     * @param map this map
     */
    public static void removeEmptyValues(Map map) {
        // Removal goes through the key-set iterator, which deletes the entry from the backing map
        // without a ConcurrentModificationException; the map must support removal.
        Iterator keyIterator = map.keySet().iterator();
        while (keyIterator.hasNext()) {
            Object key = keyIterator.next();
            Object value = map.get(key);
            removeIfEmpty(value, keyIterator);
        }
    }

    /**
     * @param value this obj
     * @param iterator   iterator
     */
    private static void removeIfEmpty(Object value, Iterator iterator) {

        if (value instanceof String) {
            if (TextUtils.isEmpty((String) value)) {
                iterator.remove();
            }

        } else if (value instanceof Collection) {
            Collection coll = (Collection) value;
            if (coll == null || coll.isEmpty()) {
                iterator.remove();
            }

        } else if (value instanceof Map) {
            Map subMap = (Map) value;
            if (subMap == null || subMap.isEmpty()) {
                iterator.remove();
            }

        } else if (value instanceof Object[]) {
            Object[] array = (Object[]) value;
            if (array == null || array.length <= 0) {
                iterator.remove();
            }

        } else {
            // A null value matches none of the instanceof tests and lands here; primitive arrays
            // such as int[] also land here and are kept even when empty.
            if (value == null) {
                iterator.remove();
            }
        }
    }

}
