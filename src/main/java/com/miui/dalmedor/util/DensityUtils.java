package com.miui.dalmedor.util;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

/**
 * Size helpers under the name part of the callers use: {@link DisplayUtils}, with the forms those
 * callers call.
 */
public final class DensityUtils extends DisplayUtils {
    private DensityUtils() {
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Where a page's content starts below the top of the screen: the status bar plus the action
     * bar of the activity's theme.
     */
    public static int getTopMargin(Activity activity) {
        if (activity == null) {
            return 0;
        }
        int actionBarHeight = 0;
        TypedValue value = new TypedValue();
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(value.data, activity.getResources().getDisplayMetrics());
        }
        return ViewUtil.getStatusBarHeight(activity) + actionBarHeight;
    }
}
