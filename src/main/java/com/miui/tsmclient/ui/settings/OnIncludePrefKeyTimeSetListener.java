/*
 * Abstract time-picker listener that holds a preference key: callers store it with setPrefKey, and
 * subclasses read it back through getPrefKey.
 */
package com.miui.tsmclient.ui.settings;

import miui.app.TimePickerDialog;

public abstract class OnIncludePrefKeyTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    private String mPrefKey;
    public void setPrefKey(String prefKey) {
        mPrefKey = prefKey;
    }

    protected String getPrefKey() {
        return mPrefKey;
    }
}
