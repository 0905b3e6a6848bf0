package com.dalmedor.smartcard.util;

import android.app.PendingIntent;
import android.os.Build;

/** PendingIntent flags that differ by platform version. */
public final class PendingIntentUtils {
    private PendingIntentUtils() {
    }

    /**
     * FLAG_MUTABLE from Android 12 on, where a PendingIntent whose intent the system fills in
     * (NFC tags, geofence events) must say so; 0 before.
     */
    public static int getMutablePendingIntentFlag() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
    }
}
