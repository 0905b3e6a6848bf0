// Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk): always answers that no update is available.
package com.xiaomi.market.sdk;

import android.content.Context;

public class XiaomiUpdateAgent {
    private static volatile XiaomiUpdateListener sListener;

    public static void setDebug(boolean debug) {
    }

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(XiaomiUpdateListener listener) {
        sListener = listener;
    }

    /** Checks for a newer version: there is none, so the listener gets {@link UpdateStatus#STATUS_NO_UPDATE}. */
    public static void update(Context context, boolean onlyWifi) {
        XiaomiUpdateListener listener = sListener;
        if (listener != null) {
            listener.onUpdateReturned(UpdateStatus.STATUS_NO_UPDATE, null);
        }
    }

    public static void release() {
        sListener = null;
    }
}
