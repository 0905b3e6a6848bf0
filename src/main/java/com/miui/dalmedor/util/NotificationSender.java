/*
 * Posts a simple notification built from a title, text and optional tap intent on
 * NotificationHelper's default channel. NotificationInfo holds the values. Its intent setter
 * copies the intent and adds flags so the tapped activity starts on a cleared task above home,
 * hidden from recents. showNotification always posts with id 2, so each call replaces the previous
 * notification.
 */
package com.miui.dalmedor.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.miui.dalmedor.R;

public class NotificationSender {
    public static class NotificationInfo {
        private String title;
        private String contentText;
        private Intent intent;

        public String getContentText() {
            return contentText;
        }

        public Intent getIntent() {
            return intent;
        }

        public String getTitle() {
            return title;
        }

        public void setContentText(String contentText) {
            this.contentText = contentText;
        }

        public void setIntent(Intent intent) {
            // The copy is flagged, so the caller's Intent object is left unchanged.
            this.intent = new Intent(intent);
            this.intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            this.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    public static void showNotification(Context ctx, NotificationInfo info) {
        // A null context or null info posts nothing.
        if (ctx == null || info == null) {
            return;
        }
        Notification.Builder builder = NotificationHelper.createBuilder(ctx)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(info.getTitle())
                .setContentText(info.getContentText())
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setLights(0, 0, 0);
        Intent intent = info.getIntent();
        if (intent != null) {
            // Request code 0 with FLAG_CANCEL_CURRENT cancels any matching earlier pending intent
            // before creating this one; without an intent, the notification has no tap action.
            builder.setContentIntent(PendingIntent.getActivity(
                    ctx, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }

        Notification notification = builder.build();
        if (notification != null) {
            Logger.i("notify a notification of operation successfully");
            // notify also creates the default channel before posting.
            NotificationHelper.notify(ctx, notification, 2);
        }
    }
}
