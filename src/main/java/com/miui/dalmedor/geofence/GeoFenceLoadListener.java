package com.miui.dalmedor.geofence;

/**
 * Told once, on the main thread, after the fence store has finished loading.
 */
public interface GeoFenceLoadListener {

    void onLoadSuccess();

    void onLoadFailed();
}
