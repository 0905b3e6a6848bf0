package com.miui.tsmclient.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Takes down the notification a push message put up.
 */
public final class PushUtils {
    private PushUtils() {
    }

    public static void clearPushNotification(Context context, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(notificationId);
        }
    }
}
