// Stand-in for the Qualcomm IZat location SDK (com.qti.location.sdk): keeps the geofences in this process; no location engine, so no transition is ever reported.
package com.qti.location.sdk;

import android.app.PendingIntent;
import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class IZatManager {
    private static IZatManager sInstance;

    private final GeofenceService mGeofenceService = new GeofenceService();

    private IZatManager() {
    }

    public static synchronized IZatManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IZatManager();
        }
        return sInstance;
    }

    public String getVersion() {
        return "stand-in";
    }

    public IZatGeofenceService connectGeofenceService() {
        return mGeofenceService;
    }

    private static class GeofenceService implements IZatGeofenceService {
        private final Map<IZatGeofenceHandle, IzatGeofence> mGeofences = new LinkedHashMap<>();

        @Override
        public synchronized IZatGeofenceHandle addGeofence(final Object context, IzatGeofence geofence) {
            IZatGeofenceHandle handle = () -> context;
            mGeofences.put(handle, geofence);
            return handle;
        }

        @Override
        public synchronized void removeGeofence(IZatGeofenceHandle handle) {
            mGeofences.remove(handle);
        }

        @Override
        public synchronized Map<IZatGeofenceHandle, IzatGeofence> recoverGeofences() {
            return new LinkedHashMap<>(mGeofences);
        }

        @Override
        public void registerForGeofenceCallbacks(IZatGeofenceCallback callback) {
        }

        @Override
        public void registerPendingIntent(PendingIntent intent) {
        }
    }
}
