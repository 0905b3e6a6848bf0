package com.miui.dalmedor.util;

/**
 * The view helpers under the name part of the callers use; they are {@link ViewUtil}.
 */
public final class ViewUtils extends ViewUtil {
    private ViewUtils() {
    }
}
