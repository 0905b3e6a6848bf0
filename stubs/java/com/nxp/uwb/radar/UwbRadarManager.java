// Stand-in for the NXP UWB radar add-on (com.nxp.uwb.radar): takes the chip's radar notifications; there is no radar client here, so they are only logged.
package com.nxp.uwb.radar;

import android.content.Context;
import android.util.Log;

public class UwbRadarManager {
    private static final String TAG = "UwbRadarManager";

    public UwbRadarManager(Context context, Object uwbManager) {
    }

    public void handleRadarRxNotification(int oid, byte[] payload) {
        Log.d(TAG, "radar rx notification oid=" + oid + " bytes=" + (payload == null ? 0 : payload.length));
    }

    public void handleBdNotification(byte[] payload) {
        Log.d(TAG, "bd notification bytes=" + (payload == null ? 0 : payload.length));
    }

    public void releaseLatch(long sessionId) {
    }
}
