/*
 * Receives scan events and two status channels: per DiscoveryClient, 0 means ready, 1 lost or
 * unsupported, and 2 that binding failed.
 */
package nearby.discovery;

import android.bluetooth.le.ScanResult;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;

public abstract class DiscoveryClientCallback {
    public abstract void onDeviceFound(ScanResult result, MiuiNearbyScanInfoV2 info);

    public abstract void onScanStart();

    public abstract void onScanStop();

    public abstract void onPlatformStatus(int status);

    public abstract void onConnectionStatus(int status);

}
