package com.miui.tsmclient.util;

import android.content.Intent;

import com.miui.dalmedor.util.IntentSendUtils;

/**
 * Service starts under the name part of the callers use: {@link IntentSendUtils}.
 */
public final class ServiceUtils extends IntentSendUtils {
    private ServiceUtils() {
    }

    public static boolean isStartByForeground(Intent intent) {
        return isForegroundRequired(intent);
    }
}
