/*
 * Static helpers that set up an activity's action bar. They clear the title and toggle the
 * home-as-up arrow, choose a collapse or expand strategy from two device checks, set an end view
 * by reflection with a custom-view fallback, and force a collapsed expand state by reflection.
 * Every helper returns without doing anything when it is given a null activity or action bar.
 */
package com.miui.dalmedor.util;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.miui.dalmedor.ui.ActionBarCollapseStateStrategy;
import com.miui.dalmedor.ui.ActionBarExpandStateStrategy;

import miuix.appcompat.app.AppCompatActivity;

public class ActionBarUtils {
    /**
     * Passed as the int argument to setExpandState by reflection in setActionBarSmallMode.
     */
    private static final int STATE_COLLAPSE = 0;

    public static void enableHomeAsUp(AppCompatActivity activity) {
        resetTitleAndHomeAsUp(activity, true);
    }

    public static void resetTitleAndHomeAsUp(AppCompatActivity activity, boolean displayHomeAsUp) {
        if (activity == null)
            return;
        ActionBar actionBar = activity.getAppCompatActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
            actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUp);
        }
    }

    public static void updateActionBarStrategy(AppCompatActivity activity) {
        if (activity == null)
            return;
        miuix.appcompat.app.ActionBar actionBar = activity.getAppCompatActionBar();
        if (actionBar == null)
            return;
        // Either device check is enough to collapse, so the expand strategy is used only when both
        // return false.
        if (DeviceUtils.shouldCollapseActionBar(activity) || DeviceUtils.prefersCollapsedActionBar(activity)) {
            setCollapseStrategy(actionBar);
        } else {
            setExpandStrategy(actionBar);
        }
    }

    public static void setCollapseStrategy(miuix.appcompat.app.ActionBar actionBar) {
        if (actionBar == null)
            return;
        actionBar.setActionBarStrategy(new ActionBarCollapseStateStrategy());
    }

    public static void setCustomView(miuix.appcompat.app.ActionBar actionBar, View view, ActionBar.LayoutParams layoutParams) {
        if (actionBar == null) {
            return;
        }
        try {
            // setEndView is called by reflection, so a bar without that method throws here instead
            // of failing at compile time. On success the method returns and the custom-view
            // fallback below is skipped.
            ReflectionUtils.callMethod(actionBar, "setEndView",
                    new Class[]{View.class}, view);
            return;
        } catch (Exception e) {
            Logger.error("setActionBarCustomView ", e);
        }

        // setEndView is not available, fall back to a plain custom view
        if (view != null && layoutParams != null) {
            // The fallback needs both a view and layout params. Otherwise any existing custom view
            // is hidden so that an earlier one does not stay on screen.
            actionBar.setCustomView(view, layoutParams);
        } else if (actionBar.getCustomView() != null) {
            actionBar.getCustomView().setVisibility(View.GONE);
        }
    }

    public static void setExpandStrategy(miuix.appcompat.app.ActionBar actionBar) {
        if (actionBar == null)
            return;
        actionBar.setActionBarStrategy(new ActionBarExpandStateStrategy());
    }

    public static void setDisplayHomeAsUp(AppCompatActivity activity, boolean value) {
        if (activity == null)
            return;
        ActionBar actionBar = activity.getAppCompatActionBar();
        if (actionBar == null)
            return;
        actionBar.setDisplayHomeAsUpEnabled(value);
    }

    public static void setActionBarSmallMode(miui.app.ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        try {
            // A failed reflective call is only logged, and the bar keeps whatever expand state it
            // already had.
            ReflectUtil.callObjectMethod(actionBar, "setExpandState",
                    new Class[]{int.class}, STATE_COLLAPSE);
        } catch (Exception e) {
            LogUtils.d("call actionBar setExpandState failed " + e);
        }
    }
}
