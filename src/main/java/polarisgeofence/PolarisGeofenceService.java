package polarisgeofence;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.RemoteException;

import app.exception.AppException;

import com.xiaomi.gnss.polaris.geofence.MiGeofence;

import java.util.List;

import geofence.aidl.IMiGeoManager;

/**
 * The geofence part of the Polaris location service, reached through its geo manager binder. Every
 * call names this app as the caller; a failed call comes back as AppException.
 */
public class PolarisGeofenceService {
    private final IMiGeoManager manager;
    private final String callerName;

    public PolarisGeofenceService(IMiGeoManager manager, String callerName) {
        this.manager = manager;
        this.callerName = callerName;
    }

    /**
     * Returns the id the service gives the new geofence.
     */
    public String addGeofence(MiGeofence geofence, int extFlags) throws AppException {
        try {
            return manager.createGeofence(callerName, geofence, extFlags);
        } catch (RemoteException | RuntimeException e) {
            throw new AppException("createGeofence failed", e);
        }
    }

    public void updateGeofence(MiGeofence geofence) throws AppException {
        try {
            manager.updateGeofence(callerName, geofence);
        } catch (RemoteException | RuntimeException e) {
            throw new AppException("updateGeofence failed", e);
        }
    }

    public void deleteGeofence(String geofenceId) throws AppException {
        try {
            manager.removeGeofence(callerName, geofenceId);
        } catch (RemoteException | RuntimeException e) {
            throw new AppException("removeGeofence failed", e);
        }
    }

    public void removeGeofence(MiGeofence geofence) throws AppException {
        deleteGeofence(geofence.getGeofenceId());
    }

    public List<MiGeofence> getAllGeofences() throws AppException {
        try {
            return manager.getGeofences(callerName);
        } catch (RemoteException | RuntimeException e) {
            throw new AppException("getGeofences failed", e);
        }
    }

    /**
     * The service's answer holds "mapStatus", a map of geofence id to status (1 = inside).
     */
    public Bundle getAllInsideFenceStatus() throws AppException {
        try {
            return manager.getGeofenceStatus(callerName);
        } catch (RemoteException | RuntimeException e) {
            throw new AppException("getGeofenceStatus failed", e);
        }
    }

    /**
     * The component the service sends this app's geofence events to, or null.
     */
    public ComponentName getRegisteredComponent() throws AppException {
        try {
            return manager.getServiceComponent(callerName);
        } catch (RemoteException | RuntimeException e) {
            throw new AppException("getServiceComponent failed", e);
        }
    }

    public void registerComponent(ComponentName componentName) throws AppException {
        try {
            manager.setDefaultService(callerName, componentName);
        } catch (RemoteException | RuntimeException e) {
            throw new AppException("setDefaultService failed", e);
        }
    }
}
