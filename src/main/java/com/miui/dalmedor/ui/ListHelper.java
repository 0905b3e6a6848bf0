/*
 * Packs exactly four values, in order, into an immutable list.
 */
package com.miui.dalmedor.ui;

import com.miui.dalmedor.util.CollectionUtils;

import java.util.List;

public final class ListHelper {

    public static List asList(Object t1, Object t2, Object t3, Object t4) {
        return CollectionUtils.toImmutableList(new Object[]{t1, t2, t3, t4});
    }
}
