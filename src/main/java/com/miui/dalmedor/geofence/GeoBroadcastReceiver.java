/*
 * Turns a geofence broadcast into queued work: it takes the Fence parcelled in the "context-data"
 * bundle and the transition code, and hands both to BaseGeoEventWorker.
 */
package com.miui.dalmedor.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.miui.dalmedor.util.LogUtil;
import com.miui.dalmedor.worker.BaseGeoEventWorker;

public class GeoBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getBundleExtra("context-data");
        if (bundle == null) {
            LogUtil.debug("GeoBroadcastReceiver onReceive bundle is null");
            return;
        }
        // Set before getParcelable so the bundle can find the Fence class when unmarshalling.
        bundle.setClassLoader(Fence.class.getClassLoader());
        Fence fence = bundle.getParcelable("key_fence");

        // 4 is passed on when the intent has no "transition-event" extra.
        int transitionEvent = intent.getIntExtra("transition-event", 4);
        LogUtil.debug("PolarisBroadcastReceiver fence name:" + (fence == null ? null : fence.getName()));
        // The fence is sent as Gson JSON, and a missing fence becomes the string "null"; no
        // location is passed.
        BaseGeoEventWorker.enqueueGeoEvent(context, new Gson().toJson(fence), transitionEvent, null);
    }
}
