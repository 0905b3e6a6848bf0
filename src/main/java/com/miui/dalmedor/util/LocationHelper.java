package com.miui.dalmedor.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's location through the platform location service: the last known fix, and a fresh
 * fix asked for with a time limit. Listeners hear on the main thread; without the location
 * permission or a provider a request ends in a timeout.
 */
public class LocationHelper {
    private static volatile LocationHelper sInstance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, Request> requests = new HashMap<>();

    private LocationHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static LocationHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocationHelper.class) {
                if (sInstance == null) {
                    sInstance = new LocationHelper(context);
                }
            }
        }
        return sInstance;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean isLocationEnabled(Context context) {
        LocationManager manager = manager();
        return manager != null && manager.isLocationEnabled();
    }

    public boolean isLocationServiceEnabled(Context context) {
        return isLocationEnabled(context);
    }

    /** The newest last known fix of any provider, or null when there is none or no permission. */
    public Location getLastLocation() {
        LocationManager manager = manager();
        if (manager == null) {
            return null;
        }
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            } catch (SecurityException e) {
                Logger.w("no location permission for " + provider);
            }
        }
        return best;
    }

    public Location getLocation() {
        return getLastLocation();
    }

    /**
     * Asks for one fresh fix: the listener hears onStart, then onLocation(fix, true) for the first
     * fix, or onTimeout when none arrives within timeoutMs (0: no limit). A second request with the
     * same listener replaces the first.
     */
    public void requestLocation(LocationListener listener, long timeoutMs) {
        handler.post(() -> start(listener, timeoutMs));
    }

    public void requestLocationUpdate(LocationListener listener, long timeoutMs) {
        requestLocation(listener, timeoutMs);
    }

    public void removeLocationListener(LocationListener listener) {
        handler.post(() -> stop(listener));
    }

    private void start(LocationListener listener, long timeoutMs) {
        stop(listener);
        Request request = new Request(listener);
        requests.put(listener, request);
        listener.onStart();
        LocationManager manager = manager();
        boolean requested = false;
        if (manager != null) {
            for (String provider : manager.getProviders(true)) {
                try {
                    manager.requestLocationUpdates(provider, 0L, 0f, request, Looper.getMainLooper());
                    requested = true;
                } catch (SecurityException | IllegalArgumentException e) {
                    Logger.w("location request refused by " + provider + ": " + e.getMessage());
                }
            }
        }
        if (!requested) {
            handler.post(request.timeout);
        } else if (timeoutMs > 0) {
            handler.postDelayed(request.timeout, timeoutMs);
        }
    }

    private void stop(LocationListener listener) {
        Request request = requests.remove(listener);
        if (request != null) {
            request.done = true;
            handler.removeCallbacks(request.timeout);
            LocationManager manager = manager();
            if (manager != null) {
                manager.removeUpdates(request);
            }
        }
    }

    private class Request implements android.location.LocationListener {
        final LocationListener listener;
        final Runnable timeout = this::onTimeout;
        boolean done;

        Request(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!done) {
                stop(listener);
                listener.onLocation(location, true);
            }
        }

        void onTimeout() {
            if (!done) {
                stop(listener);
                listener.onTimeout();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    /**
     * What a location request reports. A fix comes as onLocation (which hands on to
     * onLocationChanged), the end without one as onTimeout (onLocationChangedTimeOut); isLatest is
     * true for a fresh fix.
     */
    public interface LocationListener {
        default void onStart() {
        }

        default void onLocation(Location location, boolean isLatest) {
            onLocationChanged(location, isLatest);
        }

        default void onLocationChanged(Location location, boolean isLatest) {
        }

        default void onTimeout() {
            onLocationChangedTimeOut();
        }

        default void onLocationChangedTimeOut() {
        }
    }
}
