/*
 * Builds and posts notifications on two app channels, creating a channel before each use.
 * buildForegroundNotification sets up a silent channel for a background-service notification and
 * points the builder at it. notify makes sure the default channel exists, with an importance taken
 * from the notification's extras, before posting. createChannel serves both paths.
 * applyCustomizedIcon reflects into a field of the notification and logs any failure.
 */
package com.miui.dalmedor.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.R;

import java.lang.reflect.Field;

public class NotificationHelper {
    /**
     * Default channel id, used by createBuilder and by notify.
     */
    private static final String CHANNEL_TMS = "TMS_CHANNEL";
    /**
     * Silent channel, used only for the foreground service notification.
     */
    private static final String CHANNEL_TMS_SERVICE = "TMS_CHANNEL_BACKGROUND_SERVICE";

    public static void cancelNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Every builder starts on the default channel; buildForegroundNotification switches it
     * afterwards.
     */
    public static Notification.Builder createBuilder(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL_TMS);
    }

    /**
     * 创建后台服务通知
     */
    public static Notification buildForegroundNotification(Context ctx) {
        // Returns null when the notification service is unavailable.
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return null;
        }
        // Vibration, sound and lights are zeroed on the notification as well, matching the silent
        // channel.
        Notification.Builder builder = NotificationHelper.createBuilder(ctx)
                .setSmallIcon(R.drawable.ic_notification)
                .setTicker(ctx.getString(R.string.foreground_service_notification_title))
                .setContentTitle(ctx.getString(R.string.foreground_service_notification_title))
                .setContentText(ctx.getString(R.string.foreground_service_notification_content))
                .setAutoCancel(true)
                .setGroup("group_key_foreground_service")
                .setVibrate(new long[]{0})
                .setSound(null)
                .setLights(0, 0, 0);
        String name = ctx.getString(R.string.notification_title_background_service);
        // Passing no notification means importance comes only from the silent flag; the
        // description is empty.
        createChannel(manager, null, builder, CHANNEL_TMS_SERVICE, true, name, "");
        return builder.build();
    }

    public static void notify(Context ctx, Notification notification, int id) {
        NotificationManager mng = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mng == null) {
            return;
        }
        // Runs on every post, so the channel exists before the notification is sent.
        createDefaultChannel(ctx, mng, notification);
        mng.notify(id, notification);
    }

    private static void createChannel(NotificationManager manager, Notification notification, Notification.Builder builder,
                                      String channelId, boolean isSilent, String channelName, String channelDescription) {
        // Importance defaults to high, can be overridden by key_channel_importance in the extras,
        // and is forced to none for silent channels. For example, extras holding 2 with isSilent
        // false give the channel importance 2.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        Bundle extras = notification != null ? notification.extras : null;
        if (extras != null) {
            importance = extras.getInt("key_channel_importance", NotificationManager.IMPORTANCE_HIGH);
        }

        if (isSilent) {
            importance = NotificationManager.IMPORTANCE_NONE;
        }
        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        // Silent channels also drop lights, vibration and sound.
        if (isSilent) {
            channel.enableLights(false);
            channel.setVibrationPattern(null);
            channel.setSound(null, null);
        }
        channel.setDescription(channelDescription);
        manager.createNotificationChannel(channel);
        // The builder is null on the default-channel path because the notification is already
        // built there.
        if (builder != null) {
            builder.setChannelId(channelId);
        }
    }

    private static void createDefaultChannel(Context context, NotificationManager manager, Notification notification) {
        createChannel(manager, notification, null, CHANNEL_TMS, false,
                context.getString(R.string.notification_title_tms_channel),
                context.getString(R.string.notification_description_tms_channel));
    }

    /**
     * Reads the notification's extraNotification field and reflectively calls
     * setCustomizedIcon(isSmallIcon) on it. If either step fails, the exception is logged and
     * nothing else changes.
     */
    public static void applyCustomizedIcon(Notification notification, boolean isSmallIcon) {
        try {
            Field extraNotificationField = ReflectionUtils.getField(notification, "extraNotification");
            Object extraNotification = extraNotificationField.get(notification);
            ReflectionUtils.invokeMethod(
                    extraNotification, "setCustomizedIcon", new Class[]{boolean.class}, isSmallIcon);
        } catch (Exception e) {
            Logger.e("setCustomizedIcon exception: ", e);
        }
    }
}
