/*
 * Concrete geofence worker that maps numeric transition codes to GeoEventType and reads the fence
 * from its JSON input with Gson, leaving all event handling to BaseGeoEventWorker.
 */
package com.miui.dalmedor.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.util.Logger;

public class GeoFenceEventWorker extends BaseGeoEventWorker {

    public GeoFenceEventWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected GeoEventType toEventType(int eventType) {
        GeoEventType event = GeoEventType.GEO_EVENT_UNKNOWN;
        // Codes 1, 2 and 3 mean enter, exit and delete, and 1001 means card added. Any other code,
        // e.g. 0 when the input has no event, logs a warning and stays GEO_EVENT_UNKNOWN.
        switch (eventType) {
            case 1:
                event = GeoEventType.GEO_EVENT_ENTERED;
                break;
            case 2:
                event = GeoEventType.GEO_EVENT_EXITED;
                break;
            case 3:
                event = GeoEventType.GEO_EVENT_DELETE;
                break;
            case 1001:
                event = GeoEventType.GEO_EVENT_CARD_ADDED;
                break;
            default:
                Logger.warn("GeoFenceEventWorker event is not exist:" + eventType);
        }
        return event;
    }

    @Override
    protected Fence parseFence(String json) {

        // Gson returns null for null input, so doWork fails enter and exit events that lack fence
        // data.
        return new Gson().fromJson(json, Fence.class);
    }
}
