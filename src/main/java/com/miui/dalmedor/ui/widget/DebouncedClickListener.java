/*
 * Drops taps on a view that arrive within 850 ms of its last accepted tap and passes the rest to
 * onSafeClick.
 */
package com.miui.dalmedor.ui.widget;

import android.view.View;

import com.miui.dalmedor.R;

abstract public class DebouncedClickListener implements View.OnClickListener {

    private boolean isValidClick(View view) {
        if (view == null) {
            return false;
        }

        long clickTimeStamp = System.currentTimeMillis();
        // The timestamp lives in the view's tag, so the window is per view and is shared by every
        // listener instance on that view. Rejected taps leave the timestamp unchanged: if a tap is
        // accepted at 1000, one at 1800 is dropped and one at 1851 passes.
        Object tag = view.getTag(R.id.view_tag_click_time);
        if (tag instanceof Long) {
            long oldTimeStamp = (long) tag;
            if (clickTimeStamp - oldTimeStamp > 850) {
                view.setTag(R.id.view_tag_click_time, clickTimeStamp);
                return true;
            }
        } else {
            view.setTag(R.id.view_tag_click_time, clickTimeStamp);
            return true;
        }
        return false;
    }

    @Override
    public final void onClick(View v) {
        if (isValidClick(v)) {
            onSafeClick(v);
        }
    }

    abstract protected void onSafeClick(View v);
}
