/*
 * Adjusts a MIUI ActionBar by calling its methods by name through reflection, so a call that fails
 * is caught instead of crashing. Both helpers do nothing for a null bar.
 */
package com.miui.tsmclient.util;

import android.view.View;

import miui.app.ActionBar;

public class ActionBarUtils {

    /**
     * Passed to setExpandState as the collapsed state.
     */
    private static final int STATE_COLLAPSE = 0;

    private ActionBarUtils() {
    }

    public static void setActionBarSmallMode(ActionBar actionBar) {
        if (actionBar == null) {
            return;
        }
        try {
            ReflectUtil.callObjectMethod(actionBar, "setExpandState",
                    new Class[]{int.class}, STATE_COLLAPSE);
        } catch (Exception e) {
            LogUtils.d("call actionBar setExpandState failed " + e);
        }
    }

    public static void setActionBarCustomView(ActionBar actionBar, View view, android.app.ActionBar.LayoutParams layoutParams) {
        if (actionBar == null) {
            return;
        }
        // If the reflective setEndView call throws, the code falls back to the standard
        // setCustomView with the given layout params.
        try {
            {
                ReflectUtil.callObjectMethod(actionBar, "setEndView",
                        new Class[]{View.class}, view);
            }

        } catch (Exception e) {
            actionBar.setCustomView(view, layoutParams);
        }
    }
}
