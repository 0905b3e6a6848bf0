/*
 * Forwards a geofence broadcast to BaseGeoEventWorker with the fence id string from
 * "context-data", the transition code and the location carried in the intent.
 */
package com.miui.dalmedor.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.worker.BaseGeoEventWorker;

public class PolarisBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            LogUtil.debug("PolarisBroadcastReceiver onReceive intent is null");
            return;
        }

        String fenceId = intent.getStringExtra("context-data");
        // With no "transition-event" extra, 20 is passed on; fenceId and location are null when
        // their extras are absent.
        int transitionEvent = intent.getIntExtra("transition-event", 20);
        Location location = intent.getParcelableExtra("transition-location");
        LogUtil.debug("PolarisBroadcastReceiver fenceId:" + fenceId);
        BaseGeoEventWorker.enqueueGeoEvent(context, fenceId, transitionEvent, location);
    }
}
