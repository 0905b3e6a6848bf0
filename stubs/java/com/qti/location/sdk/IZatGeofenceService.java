// Stand-in for the Qualcomm IZat location SDK (com.qti.location.sdk): the geofence service interface.
package com.qti.location.sdk;

import android.app.PendingIntent;
import android.location.Location;

import java.util.Map;

public interface IZatGeofenceService {

    IZatGeofenceHandle addGeofence(Object context, IzatGeofence geofence);

    void removeGeofence(IZatGeofenceHandle handle);

    /** The geofences added earlier and not removed, with their handles. */
    Map<IZatGeofenceHandle, IzatGeofence> recoverGeofences();

    void registerForGeofenceCallbacks(IZatGeofenceCallback callback);

    void registerPendingIntent(PendingIntent intent);

    interface IZatGeofenceHandle {
        /** The context object handed to addGeofence. */
        Object getContext();
    }

    interface IZatGeofenceCallback {
        void onTransitionEvent(IZatGeofenceHandle handle, int event, Location location);

        void onRequestFailed(IZatGeofenceHandle handle, int event, int errorCode);

        void onEngineReportStatus(int status, Location location);
    }

    enum IzatGeofenceTransitionTypes {
        UNKNOWN,
        ENTERED_ONLY,
        EXITED_ONLY,
        ENTERED_AND_EXITED
    }

    enum IzatGeofenceConfidence {
        LOW,
        MEDIUM,
        HIGH
    }

    class IzatGeofence {
        private final double latitude;
        private final double longitude;
        private final double radius;
        private IzatGeofenceTransitionTypes transitionTypes = IzatGeofenceTransitionTypes.UNKNOWN;
        private IzatGeofenceConfidence confidence = IzatGeofenceConfidence.LOW;
        private int notifyResponsiveness;

        public IzatGeofence(double latitude, double longitude, double radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public void setTransitionTypes(IzatGeofenceTransitionTypes transitionTypes) {
            this.transitionTypes = transitionTypes;
        }

        public void setConfidence(IzatGeofenceConfidence confidence) {
            this.confidence = confidence;
        }

        public void setNotifyResponsiveness(int notifyResponsiveness) {
            this.notifyResponsiveness = notifyResponsiveness;
        }
    }
}
