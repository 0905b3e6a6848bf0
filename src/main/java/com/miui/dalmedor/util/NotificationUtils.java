/*
 * Clears a MiPush notification by id; a null context does nothing.
 */
package com.miui.dalmedor.util;

import android.content.Context;

public class NotificationUtils {
    public static void cancelNotification(Context context, int tag) {
        if (context != null) {
            com.xiaomi.mipush.sdk.MiPushClient.clearNotification(context, tag);
        }
    }
}
