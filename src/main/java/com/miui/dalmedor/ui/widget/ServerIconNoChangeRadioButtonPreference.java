package com.miui.dalmedor.ui.widget;

import haptic.HapticFeedbackHelper;

/**
 * Variant of the server-icon radio preference that also plays a haptic effect after the base d0()
 * runs.
 */
public class ServerIconNoChangeRadioButtonPreference extends ServerIconRadioButtonPreference {
    private HapticFeedbackHelper timeGuideHelper;

    protected ServerIconNoChangeRadioButtonPreference() {
        super(null);
    }

    /**
     * Creates the helper lazily, once, and then reuses it for every later d0() call.
     */
    private void ensureTimeGuideHelper() {
        if (this.timeGuideHelper == null) {
            this.timeGuideHelper = new HapticFeedbackHelper(n());
        }
    }

    @Override
    protected void d0() {
        super.d0();
        ensureTimeGuideHelper();
        this.timeGuideHelper.performHaptic(167);
    }
}
