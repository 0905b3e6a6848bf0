/*
 * Schedules and cancels one-shot wall-clock alarms that start a service in this package with the
 * quick-swiping-card start action. Each alarm is keyed by an integer code used as the
 * PendingIntent request code. cancelAlarmService must therefore get the same code that was given
 * to startAlarmTimer to match that alarm.
 */
package com.miui.dalmedor.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class AlarmServiceUtils {

    public static void cancelAlarmService(Context context, int code) {
        Logger.i("timing alarm service cancel, code: " + code);
        Intent intent = new Intent();
        intent.setAction("com.miui.dalmedor.action.Quick_Swiping_Card_Start");
        intent.setPackage("com.miui.dalmedor");
        // The cancel intent carries no extras. AlarmManager.cancel matches intents by
        // filterEquals, which ignores extras, so only the action, package and request code need to
        // agree with the scheduled alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, code, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
    }

    public static void startAlarmTimer(Context context, long time, int code) {
        Logger.i("timing alarm service start,code: " + code + ", time: " + time);
        Intent intent = new Intent();
        // The code also travels as the "code" extra, where the started service can read it.
        intent.putExtra("code", code);
        intent.setAction("com.miui.dalmedor.action.Quick_Swiping_Card_Start");
        intent.setPackage("com.miui.dalmedor");
        // A new timer with the same code replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getService(context, code, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From Android 12, exact alarms need a permission the user can revoke. Without it, the
        // inexact while-idle call is used, so the alarm may fire later than time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (alarmManager.canScheduleExactAlarms()) {
                Logger.d("AlarmServiceUtils startAlarmTimer can schedule exact alarms true");
                // RTC_WAKEUP: time is wall-clock epoch milliseconds and the alarm wakes the device.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            } else {
                Logger.w("AlarmServiceUtils startAlarmTimer can schedule exact alarms false");
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
            }
        } else {
            Logger.d("AlarmServiceUtils startAlarmTimer sdk less than S");
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }
}
