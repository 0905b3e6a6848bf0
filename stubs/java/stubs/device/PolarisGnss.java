// Stand-in for the phone's Polaris GNSS service (package com.xiaomi.gnss.polaris), its geofence part.
package stubs.device;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.xiaomi.gnss.polaris.geofence.MiGeofence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import geofence.aidl.IMiGeoManager;
import gnss.polaris.PolarisService;

/**
 * An in-process binder of the service: it keeps each caller's geofences and the component its
 * events go to. Where the phone is comes from the platform's last known location; a fence the
 * phone is inside when it is added or updated reports "entered" to that component at once, and
 * the status query answers which fences hold the phone. No GNSS engine runs, so moving does not
 * report later transitions.
 */
public final class PolarisGnss extends PolarisService.PolarisServiceStub {
    public static final String PACKAGE = "com.xiaomi.gnss.polaris";
    public static final String ACTION = "com.xiaomi.gnss.polaris.IPolarisService";
    /** The service app's version: the first that answers the inside status of fences. */
    public static final long VERSION = 14007;
    static final int STATUS_INSIDE = 1;
    static final int STATUS_OUTSIDE = 0;
    static final int EVENT_ENTERED = 11;

    private final GeoManager geoManager;

    public PolarisGnss(Context context) {
        attachInterface(this, ACTION);
        geoManager = new GeoManager(context);
    }

    @Override
    public String getVersionInfo() {
        return String.valueOf(VERSION);
    }

    @Override
    public IMiGeoManager getLocationService() {
        return geoManager;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static final class GeoManager extends IMiGeoManager.Stub {
        private final Context context;
        private final Map<String, Map<String, MiGeofence>> fences = new HashMap<>();
        private final Map<String, ComponentName> components = new HashMap<>();
        private int nextId;

        GeoManager(Context context) {
            this.context = context;
            attachInterface(this, "com.xiaomi.gnss.polaris.geofence.IMiGeoManagerService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private synchronized Map<String, MiGeofence> of(String caller) {
            return fences.computeIfAbsent(caller, k -> new LinkedHashMap<>());
        }

        @Override
        public String createGeofence(String caller, MiGeofence geofence, int extFlags) {
            String id;
            synchronized (this) {
                id = "geofence-" + (++nextId);
            }
            geofence.setGeofenceId(id);
            registerGeofence(caller, geofence);
            return id;
        }

        @Override
        public synchronized List<MiGeofence> getGeofences(String caller) {
            return new ArrayList<>(of(caller).values());
        }

        @Override
        public void registerGeofence(String caller, MiGeofence geofence) {
            synchronized (this) {
                of(caller).put(geofence.getGeofenceId(), geofence);
            }
            Location here = lastLocation();
            if (here != null && isInside(geofence, here)) {
                report(caller, geofence.getGeofenceId(), EVENT_ENTERED, here);
            }
        }

        @Override
        public void updateGeofence(String caller, MiGeofence geofence) {
            registerGeofence(caller, geofence);
        }

        @Override
        public synchronized void removeGeofence(String caller, String geofenceId) {
            of(caller).remove(geofenceId);
        }

        @Override
        public void setClientTag(String caller, String clientTag) {
        }

        @Override
        public synchronized void setDefaultService(String caller, ComponentName componentName) {
            components.put(caller, componentName);
        }

        @Override
        public synchronized ComponentName getServiceComponent(String caller) {
            return components.get(caller);
        }

        @Override
        public Bundle getGeofenceStatus(String caller) {
            Location here = lastLocation();
            HashMap<String, Integer> status = new HashMap<>();
            for (MiGeofence geofence : getGeofences(caller)) {
                status.put(geofence.getGeofenceId(), here != null && isInside(geofence, here) ? STATUS_INSIDE : STATUS_OUTSIDE);
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("mapStatus", status);
            return bundle;
        }

        private void report(String caller, String geofenceId, int event, Location location) {
            ComponentName component = getServiceComponent(caller);
            if (component == null) {
                return;
            }
            context.sendBroadcast(new Intent().setComponent(component)
                    .putExtra("context-data", geofenceId)
                    .putExtra("transition-event", event)
                    .putExtra("transition-location", location));
        }

        private static boolean isInside(MiGeofence geofence, Location here) {
            float[] distance = new float[1];
            Location.distanceBetween(here.getLatitude(), here.getLongitude(),
                    geofence.getLatitude(), geofence.getLongitude(), distance);
            return distance[0] <= geofence.getRadius();
        }

        private Location lastLocation() {
            LocationManager locations = context.getSystemService(LocationManager.class);
            Location best = null;
            try {
                for (String provider : locations.getAllProviders()) {
                    Location location = locations.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            } catch (SecurityException e) {
                return null;
            }
            return best;
        }
    }
}
