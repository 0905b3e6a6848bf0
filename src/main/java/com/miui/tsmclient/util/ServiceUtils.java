package com.miui.tsmclient.util;

import android.content.Intent;

import com.miui.dalmedor.util.IntentUtils2;

/**
 * Service starts under the name part of the callers use: {@link IntentUtils2}.
 */
public final class ServiceUtils extends IntentUtils2 {
    private ServiceUtils() {
    }

    public static boolean isStartByForeground(Intent intent) {
        return isForegroundRequired(intent);
    }
}
