// Stand-in for the AMap search SDK (com.amap.api.services): finds places with the platform geocoder, no network service of its own.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared by the searches: the device's geocoder when it has one, a worker thread, the main thread. */
public final class Places {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Geocoder sGeocoder;
    private static Context sGeocoderContext;

    private Places() {
    }

    /** The device's geocoder: one for the application, as the platform's location service is. */
    public static synchronized Geocoder geocoder(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sGeocoder == null || sGeocoderContext != app) {
            sGeocoder = new Geocoder(app, Locale.getDefault());
            sGeocoderContext = app;
        }
        return sGeocoder;
    }

    public static void run(Runnable work) {
        WORKER.execute(work);
    }

    public static void post(Runnable answer) {
        MAIN.post(answer);
    }

    public static List<Address> byName(Context context, String name, int max) {
        if (name == null || name.isEmpty() || !Geocoder.isPresent()) {
            return Collections.emptyList();
        }
        try {
            List<Address> found = geocoder(context).getFromLocationName(name, max);
            return found == null ? Collections.emptyList() : found;
        } catch (IOException | IllegalArgumentException e) {
            return Collections.emptyList();
        }
    }

    public static Address at(Context context, LatLonPoint point) {
        if (point == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> found = geocoder(context).getFromLocation(point.getLatitude(), point.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String addressLine(Address address) {
        if (address == null) {
            return "";
        }
        return address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null ? address.getAddressLine(0) : "";
    }
}
