/*
 * A relative layout that re-inflates its content with the current density on each configuration
 * change, once a layout resource has been set.
 */
package com.miui.dalmedor.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.LayoutRes;

import com.miui.dalmedor.util.ViewUtils;

public class AutoAdjustDensityRelativeLayout extends RelativeLayout {
    private @LayoutRes
    int layoutResId;

    public AutoAdjustDensityRelativeLayout(Context context) {
        super(context);
    }

    public AutoAdjustDensityRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoAdjustDensityRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Zero, the default, means setLayoutResId has not been called, so nothing is re-inflated.
        if (layoutResId != 0)
            ViewUtils.reinflateWithDensity(layoutResId, this);
    }

    /**
     * Must be called before a configuration change for re-inflation to happen.
     */
    public void setLayoutResId(@LayoutRes int layoutResId) {
        this.layoutResId = layoutResId;
    }
}
