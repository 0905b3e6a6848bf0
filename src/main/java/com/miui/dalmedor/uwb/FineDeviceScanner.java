package com.miui.dalmedor.uwb;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.miui.dalmedor.util.Logger;

import java.util.Collections;

/**
 * The phone's own BLE scan for one advertised device name (the fine check after the nearby
 * service's coarse match). Results go to the callback; a new scan replaces the running one, and a
 * scan that cannot start (no adapter, Bluetooth off, no permission) is reported as failed.
 */
public class FineDeviceScanner {
    private final Context context;
    private final ScanCallback callback;
    private BluetoothLeScanner runningScanner;

    public FineDeviceScanner(Context context, ScanCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    public synchronized void startScan(String deviceName) {
        stopScan();
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            Logger.info("fine scan for " + deviceName + ": no BLE scanner");
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setDeviceName(deviceName).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(Collections.singletonList(filter), settings, callback);
            runningScanner = scanner;
        } catch (SecurityException e) {
            Logger.error("fine scan for " + deviceName + " not allowed", e);
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
    }

    public synchronized void stopScan() {
        if (runningScanner == null) {
            return;
        }
        try {
            runningScanner.stopScan(callback);
        } catch (SecurityException | IllegalStateException e) {
            Logger.error("fine scan stop failed", e);
        }
        runningScanner = null;
    }
}
