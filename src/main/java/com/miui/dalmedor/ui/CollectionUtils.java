/*
 * Copies an array into a new unmodifiable list, throwing NullPointerException at the first null
 * element; an empty array yields an empty list.
 */
package com.miui.dalmedor.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class CollectionUtils {

    public static List toImmutableList(Object[] items) {
        List list = new ArrayList(items.length);

        for (Object o : items) {
            Objects.requireNonNull(o);
            list.add(o);
        }

        return Collections.unmodifiableList(list);
    }
}
