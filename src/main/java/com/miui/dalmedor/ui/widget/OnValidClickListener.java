/*
 * Click listener that drops repeated clicks on the same view. It stamps each click time on the
 * view as a tag, and it passes the click to onValidClick only when more than 1024 ms have passed
 * since the previous stamp.
 */
package com.miui.dalmedor.ui.widget;

import android.view.View;

import com.miui.dalmedor.R;

public abstract class OnValidClickListener implements View.OnClickListener {

    private static final int VIEW_VALID_DOUBLE_CLICK_TIME_INTERVAL = 1024;

    @Override
    public final void onClick(View v) {
        if (isValidClick(v)) {
            onValidClick(v);
        }
    }

    private boolean isValidClick(View v) {
        if (v == null) {
            return false;
        }

        long currentClickTime = System.currentTimeMillis();

        Object object = v.getTag(R.id.view_tag_click_time);
        // The stamp is updated even for rejected clicks, so steady tapping keeps extending the
        // block: for clicks at 0, 800 and 1600 ms, only the first passes.
        v.setTag(R.id.view_tag_click_time, currentClickTime);
        if (object instanceof Long) {
            long previousClickTime = (Long) object;
            return currentClickTime - previousClickTime > VIEW_VALID_DOUBLE_CLICK_TIME_INTERVAL;
        }

        return true;
    }

    protected abstract void onValidClick(View v);
}
