package com.miui.tsmclient.util;

import com.miui.dalmedor.util.CollectionUtils;

import java.util.Collection;
import java.util.Map;

/**
 * Emptiness checks under the name part of the callers use: {@link CollectionUtils}. Null counts as
 * empty.
 */
public final class ObjectUtils extends CollectionUtils {
    private ObjectUtils() {
    }

    public static boolean isCollectionEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isCollectionEmpty(Map<?, ?> map) {
        return isMapEmpty(map);
    }
}
