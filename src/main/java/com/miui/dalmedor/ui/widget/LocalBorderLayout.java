/*
 * Extends BorderLayout to report each time its background is shown, through an optional listener,
 * passing its parent group and its Integer tag (0 when there is no tag).
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import miuix.visual.check.BorderLayout;

public class LocalBorderLayout extends BorderLayout {
    private OnCheckedListener checkedListener;

    public LocalBorderLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setBackgroundShown(boolean shown) {
        super.setBackgroundShown(shown);
        if (shown && checkedListener != null) {
            // The tag must be an Integer or null and the parent a ViewGroup, or the casts throw
            // ClassCastException. No callback fires when the background is hidden.
            checkedListener.onChecked((ViewGroup) getParent(), (Integer) (getTag() == null ? 0 : getTag()));
        }
    }

    public void setOnCheckedListener(OnCheckedListener listener) {
        this.checkedListener = listener;
    }

    public interface OnCheckedListener {
        public void onChecked(ViewGroup group, int tag);
    }
}
