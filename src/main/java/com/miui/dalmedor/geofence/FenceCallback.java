/*
 * Receives the outcome of loading the stored fences, success or failure.
 */
package com.miui.dalmedor.geofence;

public interface FenceCallback {
    void onSuccess();

    void onFailure();
}
