/*
 * Adapts BaseGeoEventWorker by supplying two hooks: resolving a fence through GeoFencingClient
 * from a request id, and mapping numeric event ids onto GeoEventType values. An empty or null
 * request id gives a null fence without querying the client.
 */
package com.miui.dalmedor.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import com.miui.dalmedor.geofence.Fence;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.util.LogUtil;

public class PolarisEventWorker extends BaseGeoEventWorker {

    public PolarisEventWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    protected Fence parseFence(String requestId) {
        Fence fence = !TextUtils.isEmpty(requestId) ? GeoFencingClient.getInstance().getFenceByRequestId(requestId) : null;
        return fence;
    }

    @Override
    protected GeoEventType toEventType(int geoEventId) {
        // Only 11, 12, 3 and 1001 are recognised. Any other id, including 0, is logged and mapped
        // to GEO_EVENT_UNKNOWN instead of throwing.
        switch (geoEventId) {
            case 11:
                return GeoEventType.GEO_EVENT_ENTERED;
            case 12:
                return GeoEventType.GEO_EVENT_EXITED;
            case 3:
                return GeoEventType.GEO_EVENT_DELETE;
            case 1001:
                return GeoEventType.GEO_EVENT_CARD_ADDED;
            default:
                LogUtil.warn("PolarisBroadcastReceiver event is not exist:" + geoEventId);
                return GeoEventType.GEO_EVENT_UNKNOWN;
        }
    }
}
