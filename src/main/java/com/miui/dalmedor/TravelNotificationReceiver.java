/*
 * Receives the travel broadcast, parses its JSON extra into TravelNotificationParams with Gson and
 * passes the result to TravelTimerUtils to show a notification; other actions are ignored.
 */
package com.miui.dalmedor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.TravelNotificationParams;
import com.miui.dalmedor.util.TravelTimerUtils;
import com.miui.dalmedor.util.Logger;

public class TravelNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.miui.dalmedor.action.TRAVEL_BROADCAST".equals(intent.getAction())) {
            // Gson returns null for a missing or empty extra, so that case falls to the log below
            // instead of reaching showTravelNotification.
            TravelNotificationParams travelNotificationParams = new Gson().fromJson(intent.getStringExtra("extra_notification_params"), TravelNotificationParams.class);
            if (travelNotificationParams == null) {
                Logger.log("broadcast is called, but the travelNotificationParams is null");
            } else {
                TravelTimerUtils.showTravelNotification(context, travelNotificationParams);
            }
        }
    }
}
