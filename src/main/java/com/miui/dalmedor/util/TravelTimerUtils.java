/*
 * Schedules a wake-up alarm for the end of a travel period, shows a silent notification with its
 * details, and cancels either one. startTravelAlarm writes the trigger time into the params and
 * sends them as JSON in a broadcast to this package; cancelTravelAlarm rebuilds a matching
 * broadcast to stop it. The notification opens IssuedTransCardListActivity with the card and
 * shares id 7 with cancelTravelNotification.
 */
package com.miui.dalmedor.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.TravelNotificationParams;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;

public class TravelTimerUtils {
    public static void cancelTravelNotification(Context context) {
        // Id 7 must match the id used by showTravelNotification.
        NotificationHelper.cancelNotification(context, 7);
    }

    public static void cancelTravelAlarm(Context context) {
        LogUtil.i("travel timing alarm end");
        Intent intent = new Intent();
        intent.setAction("com.miui.dalmedor.action.TRAVEL_BROADCAST");
        intent.setPackage("com.miui.dalmedor");
        // Same action, package and request code 1 as startTravelAlarm, so it matches the scheduled
        // alarm without the JSON extra, since extras play no part in PendingIntent matching.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }

    public static void showTravelNotification(Context context, TravelNotificationParams travelNotificationParams) {
        // Returns without notifying when context or params is null or the time is 0 or negative,
        // since that time is shown as the notification's when.
        if (context == null || travelNotificationParams == null || travelNotificationParams.getTime() <= 0) {
            return;
        }
        Intent notifyIntent = new Intent(context, IssuedTransCardListActivity.class);
        notifyIntent.putExtra("key_intent_from", "from_travel_notification");
        Bundle bundle = new Bundle();
        bundle.putParcelable("card_info", travelNotificationParams.getCardInfo());
        notifyIntent.putExtras(bundle);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with request code
        // 0, so the latest card is the one opened.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context,
                0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = NotificationHelper.createBuilder(context);
        // Vibration pattern {0}, null sound and zeroed lights keep the notification silent.
        builder.setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(travelNotificationParams.getCardName())
                .setContentText(travelNotificationParams.getTitle()).setWhen(travelNotificationParams.getTime())
                .setShowWhen(true).setVisibility(Notification.VISIBILITY_PUBLIC).setAutoCancel(true)
                .setVibrate(new long[]{0}).setSound(null).setLights(0, 0, 0)
                .setContentIntent(notifyPendingIntent);
        final Notification notification = builder.build();
        // The channel importance travels in the notification's extras under
        // key_channel_importance.
        notification.extras.putInt("key_channel_importance",
                travelNotificationParams.getChannelImportance());
        NotificationHelper.notify(context, notification, 7);
    }

    public static void startTravelAlarm(Context context, long travelCurrentTime, long validMs, TravelNotificationParams params) {
        LogUtil.i("travel timing alarm start");
        // Example: travelCurrentTime 1,000,000 and validMs 600,000 schedule the alarm at 1,600,000
        // ms. The time is written into params before serialising so the broadcast carries it.
        long triggerAtMillis = travelCurrentTime + validMs;
        params.setTime(triggerAtMillis);
        Intent intent = new Intent();
        intent.putExtra("extra_notification_params", new Gson().toJson(params));
        intent.setAction("com.miui.dalmedor.action.TRAVEL_BROADCAST");
        intent.setPackage("com.miui.dalmedor");
        // With request code 1 and FLAG_UPDATE_CURRENT a new call updates the extras of the earlier
        // intent, and setting an alarm with a matching PendingIntent replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12, exact alarms need permission; without it the inexact idle-allowed alarm
        // is used, which may fire later. Older versions always get an exact alarm.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                LogUtil.d("TravelTimerUtils startAlarmTimer can schedule exact alarms true");
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            } else {
                LogUtil.w("TravelTimerUtils startAlarmTimer can schedule exact alarms false");
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
            }
        } else {
            LogUtil.d("TravelTimerUtils startAlarmTimer sdk less than S");
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }
}
