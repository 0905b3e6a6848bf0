package com.miui.dalmedor.util;

import android.content.res.Resources;
import android.view.View;

import androidx.annotation.DimenRes;

/**
 * Fragment and view helpers under the name part of the callers use: {@link ViewUtil}, with the
 * forms those callers call.
 */
public final class ActivityUtils extends ViewUtil {
    private ActivityUtils() {
    }

    /**
     * Pads a list item: top and bottom from the first dimension, start and end from the second.
     */
    public static void applyItemPadding(View view, @DimenRes int verticalDimenId, @DimenRes int horizontalDimenId) {
        if (view == null) return;
        Resources resources = view.getResources();
        int vertical = resources.getDimensionPixelOffset(verticalDimenId);
        int horizontal = resources.getDimensionPixelOffset(horizontalDimenId);
        view.setPaddingRelative(horizontal, vertical, horizontal, vertical);
    }
}
