package com.miui.dalmedor.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Starts the app's services and sends its broadcasts. A service that may not be started from the
 * background is started as a foreground service instead; the intent then carries
 * {@link #EXTRA_START_FOREGROUND}, and the service asks {@link #isForegroundRequired} whether it
 * must call startForeground.
 */
public class IntentSendUtils {
    public static final String EXTRA_START_FOREGROUND = "extra_start_foreground";

    protected IntentSendUtils() {
    }

    public static void startService(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            context.startService(intent);
        } catch (IllegalStateException | SecurityException e) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Logger.e("startService failed: " + intent, e);
                return;
            }
            Logger.w("start in the foreground: " + intent.getAction());
            intent.putExtra(EXTRA_START_FOREGROUND, true);
            try {
                context.startForegroundService(intent);
            } catch (IllegalStateException | SecurityException e2) {
                Logger.e("startForegroundService failed: " + intent, e2);
            }
        }
    }

    public static boolean isForegroundRequired(Intent intent) {
        return intent != null && intent.getBooleanExtra(EXTRA_START_FOREGROUND, false);
    }

    public static boolean needsForeground(Intent intent) {
        return isForegroundRequired(intent);
    }

    public static boolean isForegroundStart(Intent intent) {
        return isForegroundRequired(intent);
    }

    public static boolean isForegroundIntent(Intent intent) {
        return isForegroundRequired(intent);
    }

    public static boolean isForegroundRequest(Intent intent) {
        return isForegroundRequired(intent);
    }

    public static boolean shouldStartForeground(Intent intent) {
        return isForegroundRequired(intent);
    }

    /**
     * Sends the broadcast; a failure is logged, not thrown.
     */
    public static void sendBroadcastSafely(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        try {
            context.sendBroadcast(intent);
        } catch (RuntimeException e) {
            Logger.e("sendBroadcast failed: " + intent, e);
        }
    }

    public static void send(Context context, Intent intent) {
        sendBroadcastSafely(context, intent);
    }
}
