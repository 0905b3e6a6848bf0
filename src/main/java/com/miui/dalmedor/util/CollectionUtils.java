/*
 * Null-safe emptiness checks for lists, collections and maps, plus a read-only list built from an
 * array.
 */
package com.miui.dalmedor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CollectionUtils {
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Copies into a fresh list so later writes to the array don't show through. Throws
     * NullPointerException on a null array or on any null element.
     */
    public static List toImmutableList(Object[] items) {
        List list = new ArrayList(items.length);

        for (Object o : items) {
            Objects.requireNonNull(o);
            list.add(o);
        }

        return Collections.unmodifiableList(list);
    }
}
