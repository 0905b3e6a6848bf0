package com.miui.dalmedor.ui.widget;

import android.content.Context;

import haptic.HapticFeedbackHelper;

/**
 * Variant of the server-icon radio preference that also plays a haptic effect after the base onClick()
 * runs.
 */
public class ServerIconNoChangeRadioButtonPreference extends ServerIconRadioButtonPreference {
    private HapticFeedbackHelper timeGuideHelper;

    protected ServerIconNoChangeRadioButtonPreference(Context context) {
        super(context);
    }

    /**
     * Creates the helper lazily, once, and then reuses it for every later onClick() call.
     */
    private void ensureTimeGuideHelper() {
        if (this.timeGuideHelper == null) {
            this.timeGuideHelper = new HapticFeedbackHelper(getContext());
        }
    }

    @Override
    protected void onClick() {
        super.onClick();
        ensureTimeGuideHelper();
        this.timeGuideHelper.performHaptic(167);
    }
}
