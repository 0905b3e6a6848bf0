package com.miui.dalmedor.uwb;

import com.miui.dalmedor.util.Logger;

import nxp.uwb.NotificationListener;

/**
 * The vendor UWB device notifications TsmUwbManager listens to: secure-element errors and states
 * are logged.
 */
public class DeviceResultCallback implements NotificationListener {
    private static final String TAG = "TsmUwbManager";

    @Override
    public void onSeError(int status) {
        Logger.debug(TAG, "UWB secure element error: " + status);
    }

    @Override
    public void onSeState(byte secureElementState) {
        Logger.debug(TAG, "UWB secure element state: " + secureElementState);
    }
}
