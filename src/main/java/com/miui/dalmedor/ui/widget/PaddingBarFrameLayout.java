/*
 * A FrameLayout that, when its XML flags ask for it, pushes its content down by the status bar
 * height, the action bar height or both, by adding them to its top padding. The flags are read
 * once in the constructor, and the padding is applied once there.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

import com.miui.dalmedor.R;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.ViewUtil;

public class PaddingBarFrameLayout extends FrameLayout {
    private boolean paddingActionBar;
    private boolean paddingStatusBar;

    public PaddingBarFrameLayout(Context context) {
        this(context, null);
    }

    public PaddingBarFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaddingBarFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public PaddingBarFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PaddingBarFrameLayout, defStyleAttr, defStyleRes);
        paddingActionBar = ta.getBoolean(R.styleable.PaddingBarFrameLayout_paddingActionBar, false);
        paddingStatusBar = ta.getBoolean(R.styleable.PaddingBarFrameLayout_paddingStatusBar, false);
        ta.recycle();
        updatePadding();
    }

    private void updatePadding() {
        // A result of zero or less is replaced by a dimension resource further down.
        int statusBarHeight = ViewUtil.getStatusBarHeight(getContext());
        // Fallback action bar height; it is replaced below if the theme resolves
        // android:actionBarSize.
        int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        // A failure while resolving the theme attribute is logged, and the fallback height is
        // kept.
        try {
            TypedValue tv = new TypedValue();
            if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        } catch (Exception e) {
            Logger.error("get android action bar size failed.", e);
        }
        if (statusBarHeight <= 0) {
            statusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        }
        // Adds to the existing top padding: with 10px XML padding, both flags set, a 24px status
        // bar and a 56px action bar, the result is 90px. Calling this a second time would add the
        // heights again.
        setPadding(getPaddingLeft(),
                getPaddingTop() + (paddingStatusBar ? statusBarHeight : 0) + (paddingActionBar ? actionBarHeight : 0),
                getPaddingRight(),
                getPaddingBottom());
    }

}
