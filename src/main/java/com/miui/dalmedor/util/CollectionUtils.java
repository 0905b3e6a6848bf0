package com.miui.dalmedor.util;

import java.util.List;
import java.util.Map;

/**
 * Null counts as empty in both checks.
 */
public class CollectionUtils {
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
