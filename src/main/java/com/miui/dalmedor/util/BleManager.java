/*
 * Runs a BLE nearby scan through a DiscoveryClient and turns what it finds into intents for
 * BLEScanService. The singleton binds the platform on a background thread. open registers a
 * Bluetooth-state receiver and, when Bluetooth is on and not restricted, either binds the nearby
 * service or applies the scan config again after the UWB entry state changed. DiscoveryCallback
 * drives the shared flags: platform status fills initResult and sdkVersion and wakes waiters,
 * connection status sets sdkReady and applies the config, and scan stop clears it. Coarse finds
 * reach the service, and handleDeviceFoundIntent either forwards a matching name as a fine find or
 * starts a local scan for it.
 */
package com.miui.dalmedor.util;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;
import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;
import com.miui.dalmedor.R;
import com.miui.dalmedor.service.BLEScanService;
import com.miui.dalmedor.uwb.FineDeviceScanner;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.miui.dalmedor.uwb.UwbTimingTracker;
import nearby.discovery.DiscoveryClient;
import nearby.discovery.DiscoveryClientCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import com.miui.tsmclient.util.AppUtils;

public class BleManager {
    private static final String TAG = "BLEManager";
    private static final String TSM_CLIENT_OPERATE_ID = "dalmedor";
    private static final String NEARBY_SCAN_CATEGORY = "dalmedor";
    private static final String ACTION_BLE_SCAN2 = "com.miui.dalmedor.action.BLE_SCAN";
    private static final String ACTION_BLE_DISCOVERY_CLIENT_NOT_READY = "action_ble_discovery_client_not_ready";
    private static final String ACTION_BLE_DISCOVERY_CLIENT_KILLED = "action_ble_discovery_client_killed";
    private static final String ACTION_BLE_SCAN_COARSE_DEVICE_FOUND = "action_ble_scan_coarse_device_found";
    private static final String ACTION_BLE_SCAN_FINE_DEVICE_FOUND = "action_ble_scan_fine_device_found";
    private static final String EXTRA_BLE_DEVICE_NAME = "ble_device_name";
    private static final String EXTRA_BLE_ADVERTISING_BYTES = "ble_advertising_bytes";
    private static final String EXTRA_KEY_OPEN_BLE = "open_ble";
    /**
     * Passed together with scanData to setNearbyScanConfig as the filter mask and the data it must
     * match; both arrays hold five bytes.
     */
    public static final byte[] scanMask = {0x01, 0x01, 0x11, 0x11, 0x11};
    public static final byte[] scanData = {0x00, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * Volatile so the unlocked read in getInstance never sees a half-built instance.
     */
    private static volatile BleManager instance;
    /**
     * Retries left for a -1 scan-config result. It starts at 2 and returns to 2 after any other
     * result, or once it has reached 0.
     */
    private final AtomicInteger retryCount = new AtomicInteger(2);
    /**
     * Stays -1 until onPlatformStatus reports 0 and reads the config version, so
     * isSdkVersionAtLeast is false for any non-negative target before then.
     */
    private int sdkVersion = -1;
    /**
     * Monitor for initResult: waitForInit waits on it and onPlatformStatus notifies it.
     */
    private final Object initLock = new Object();
    /**
     * Set only when onConnectionStatus reports 0. It is cleared on other non-1 statuses, on client
     * kill and on release, and handleBle binds the nearby service while it is false.
     */
    private volatile boolean sdkReady;
    /**
     * True only after setNearbyScanConfig got 0. Scan stop, close, kill and release reset it, so
     * isZoneChanged then reports a change and the next handleBle configures again.
     */
    private volatile boolean scanConfigOk;
    private volatile boolean initResult;
    private boolean discoveryReady;
    /**
     * UWB entry state that was current when the device-name filter was last set; isZoneChanged
     * compares against it.
     */
    private volatile boolean lastZoneState;
    private DiscoveryClient discoveryClient;
    private final DiscoveryClientCallback discoveryCallback;
    private BroadcastReceiver statusReceiver;
    private FineScanCallback scanCallback;
    private FineDeviceScanner nearbyScanner;

    private BleManager(Context context) {
        discoveryClient = ensureClient(context);
        discoveryCallback = new DiscoveryCallback();
        // Started last because waitForInit passes discoveryCallback to bindPlatform, so the
        // callback must already be assigned; its own thread keeps the wait of up to 2 s off the
        // caller.
        new Thread(this::waitForInit).start();
    }

    private DiscoveryClient ensureClient(Context context) {
        // Reuses the held client; after releaseNearbyService nulls it, a fresh one is fetched
        // here.
        if (discoveryClient == null) {
            discoveryClient = DiscoveryClient.getInstance(context);
        }
        return discoveryClient;
    }

    public static BleManager getInstance(Context context) {
        // Double-checked locking: the unlocked read is the fast path, and the second check inside
        // the lock stops two racing callers from each building an instance. The Context of the
        // first call is the one used to get the client.
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager(context);
                }
            }
        }
        return instance;
    }

    public boolean isSdkVersionAtLeast(int targetVersion) {
        return this.sdkVersion >= targetVersion;
    }

    public boolean isScanConfigOk() {
        return scanConfigOk;
    }

    public boolean isDiscoveryReady() {
        return discoveryReady;
    }

    /**
     * Does nothing once the client has been released; onScanStop calls this with the scan category
     * and state 0.
     */
    public synchronized void notifyCarState(String carId, int result) {
        Logger.debug(TAG, "notifyState setCarId:" + carId
                + ", state:" + result + ", isScanConfigResult:" + scanConfigOk
                + ", mDiscoveryClient:" + discoveryClient);
        if (discoveryClient != null) {
            discoveryClient.notifyConnectionStatus(carId, result);
        }
    }

    /**
     * The receiver is registered first so that later Bluetooth state changes re-run handleBle with
     * whatsNFC false; the current state is then handled right away.
     */
    public synchronized void open(Context context, boolean whatsNFC) {
        Logger.debug(TAG, "open isScanConfigResult:" + scanConfigOk);
        registerStatusReceiver(context);
        handleBle(context, whatsNFC);
    }

    /**
     * The discovery service's process died: its connection, platform binding and scan config are
     * gone, so the next open binds and configures it again.
     */
    public synchronized void onDiscoveryClientKilled() {
        Logger.debug(TAG, "onDiscoveryClientKilled");
        sdkReady = false;
        discoveryReady = false;
        // Cleared under initLock so it cannot interleave with the check in waitForInit; the next
        // waitForInit then binds the platform again.
        synchronized (initLock) {
            initResult = false;
        }
        resetScanConfig();
    }

    /**
     * Runs waitForInit off the caller's thread; when initResult is already true it returns at once
     * without binding.
     */
    public void retryInit() {
        Logger.info("retryInitByVersion");
        new Thread(this::waitForInit).start();
    }

    private boolean waitForInit() {
        synchronized (initLock) {
            // Binds only while not yet initialized. wait releases initLock so onPlatformStatus can
            // take it, set initResult and call notifyAll. After a timeout or interrupt the current
            // initResult is returned, which is false if no status arrived within 2 s.
            if (!initResult) {
                ensureClient(AppEnvironment.getContext()).bindPlatform(discoveryCallback);
                try {
                    initLock.wait(2 * 1000);
                } catch (InterruptedException e) {
                    Logger.error("init is interrupted", e);
                }
            }
            return initResult;
        }
    }


    private synchronized void handleBle(Context context, boolean whatsNFC) {
        boolean openBLE = AppUtils.isBluetoothEnabled();
        boolean restrictedBle = AppUtils.isBleRestricted(context);
        Logger.debug(TAG, "handleBLE isBLEEnabled:" + openBLE +
                ", isBLERestricted:" + restrictedBle);
        // When Bluetooth is off or restricted, nothing is scanned.
        if (!openBLE || restrictedBle) {
            int restrictedCount = getRestrictedCount(context);
            // The stored count becomes 1 on the first display, so the restricted notification
            // appears once for as long as that value is kept, and only on the NFC path.
            if (whatsNFC && restrictedCount < 1) {
                saveRestrictedCount(context);
                showRestrictedNotification(context);
            }
            return;
        }
        // The NFC path stops here even when Bluetooth is usable, because it only reports the
        // restricted state.
        if (whatsNFC) {
            return;
        }
        // With the SDK connected, the config is applied again only when isZoneChanged is true;
        // otherwise the scan is already set up and the method returns without timing or
        // notification. Without the SDK, bindNearby leads to onConnectionStatus, which applies the
        // config when it reports 0.
        if (sdkReady) {
            if (isZoneChanged()) {
                setNearbyScanConfig();
            } else {
                return;
            }
        } else {
            // 如果还没有 sdk就绪，尝试激活sdk
            ensureClient(context).bindNearby(discoveryCallback);
        }

        // Scan timing and the preview notification run for both the reconfigure path and the bind
        // path.
        UwbTimingTracker.Companion.getInstance().onBleScanStart(System.currentTimeMillis());
        showScanStartNotification(context);
    }

    /**
     * Turns each character into its own byte, not pairs, so "a3" gives {10, 3} and the length
     * equals the string length. A non-hex character ends parsing, and the rest stays 0: "1g2"
     * gives {1, 0, 0}.
     */
    private byte[] hexToBytes(String hex) {
        byte[] array = new byte[hex.length()];
        try {
            for (int i = 0; i < hex.length(); i++) {
                array[i] = (byte) Integer.parseInt(hex.substring(i, i + 1), 16);
            }
        } catch (Exception e) {
            Logger.error(TAG, "hexToByteArray error " + e);
        }
        return array;
    }

    private boolean isZoneChanged() {
        // An unconfigured scan counts as changed so that callers apply the config.
        if (!scanConfigOk) {
            return true;
        }
        boolean uwbOpen = TsmUwbManager.isUwbEntry(AppEnvironment.getContext());
        return lastZoneState != uwbOpen;
    }

    private boolean supportsDeviceName() {
        // The value is reversed, so bytes[1] is its second-to-last character. For example, "0030"
        // reverses to "0300", bytes[1] is 3, and the low bit is set, giving true; "0020" gives 2
        // and false. Empty or one-character values give false.
        String version = SettingsHelper.getGlobalString(AppEnvironment.getContext(), "com.xiaomi.blueooth.headset_service_support_feature_version");
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        byte[] bytes = hexToBytes(new StringBuilder(version).reverse().toString());
        return bytes.length > 1 && (bytes[1] & 1) != 0;
    }

    private static void playAlertTone(Context context) {
        // Plays the default alarm sound on the alarm stream for 500 ms. finally stops it even when
        // interrupted, and the interrupt flag is restored.
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        ringtone.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_ALARM).build());
        ringtone.play();
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ringtone.stop();
        }
    }

    private static int getRestrictedCount(Context context) {
        // Reads 0 when the value was never written.
        return PreferenceUtils.getInt(context, "ble_restricted_notification_count", 0);
    }

    private static void saveRestrictedCount(Context context) {
        // Always writes 1 instead of counting up; handleBle only checks that the value is below 1.
        PreferenceUtils.putInt(context, "ble_restricted_notification_count", 1);
    }

    /**
     * A non-static inner class, so each callback writes BleManager's fields directly.
     */
    public class DiscoveryCallback extends DiscoveryClientCallback {
        @Override
        public void onPlatformStatus(int event) {
            Logger.info("init config sdk state: " + event);
            // Only event 0 marks the platform ready and reads the config version. Any event wakes
            // waitForInit, with initResult true only for 0.
            if (event == 0) {
                discoveryReady = true;
                sdkVersion = discoveryClient.getConfigVersion();
            }
            synchronized (initLock) {
                initResult = event == 0;
                initLock.notifyAll();
            }
        }

        @Override
        public void onDeviceFound(ScanResult scanResult, MiuiNearbyScanInfoV2 info) {
            Logger.debug(TAG, "onDeviceFound miuiNearbyScanInfoV2:  "
                    + info.toString());
            Logger.debug(TAG, "onDeviceFound scanResult:" + scanResult);
            // A null result or record is dropped; otherwise the record's name and raw bytes go to
            // BLEScanService as a coarse find.
            if (scanResult == null) {
                Logger.debug(TAG, "onDeviceFound scanResult is null");
                return;
            }
            ScanRecord scanRecord = scanResult.getScanRecord();
            if (scanRecord == null) {
                Logger.debug(TAG, "onDeviceFound scanRecord is null");
                return;
            }
            Context context = AppEnvironment.getContext();
            sendCoarseDeviceFound(context, scanRecord);
        }

        @Override
        public void onScanStart() {
        }

        @Override
        public void onScanStop() {
            Logger.debug(TAG, "onScanStop");
            // Reports state 0 for the scan category, then clears scanConfigOk so the next
            // handleBle sees a zone change and applies the config again.
            notifyCarState(NEARBY_SCAN_CATEGORY, 0);
            BleManager.this.resetScanConfig();
        }

        @Override
        public void onConnectionStatus(int connStatus) {
            Logger.debug(TAG, "onSDKState:" + connStatus);
            // 0 means connected, and the config is applied unless it is already in place. 1 hands
            // the kill over to BLEScanService as an action. Any other value marks the SDK not
            // ready and the config lost, without telling the service.
            if (connStatus == 0) {
                sdkReady = true;
                if (!BleManager.this.scanConfigOk) {
                    BleManager.this.setNearbyScanConfig();
                }
            } else if (connStatus == 1) {
                BLEScanService.startAction(AppEnvironment.getContext(), ACTION_BLE_DISCOVERY_CLIENT_KILLED);
            } else {
                sdkReady = false;
                scanConfigOk = false;
            }
        }

    }

    /**
     * Skipped entirely when the client is null. The device name follows the UWB entry state:
     * EXIT_SZ02 in the entry state, ENTRY_SZ01 otherwise, the same names handleDeviceFoundIntent
     * matches. A failed name result is only logged, and the scan config is still applied.
     */
    private void setNearbyScanConfig() {
        Logger.debug(TAG, "setNearbyScanConfig");
        if (discoveryClient != null) {
            boolean support = supportsDeviceName();
            Logger.debug(TAG, "support to scan device name " + support);
            if (support) {
                lastZoneState = TsmUwbManager.isUwbEntry(AppEnvironment.getContext());
                String deviceName = lastZoneState ? "EXIT_SZ02" : "ENTRY_SZ01";
                int nameResult = discoveryClient.setScanDeviceName(
                        TSM_CLIENT_OPERATE_ID, deviceName, true);
                if (nameResult != 0) {
                    Logger.error(TAG, "set scan device name config, result: " + nameResult);
                }
            }
            int result = discoveryClient.setNearbyScanConfig(
                    37,
                    scanMask, scanData, ACTION_BLE_SCAN2, TSM_CLIENT_OPERATE_ID);
            Logger.error(TAG, "set nearby scan config, result: " + result);
            // Only 0 counts as success; the raw result then drives the retry handling.
            scanConfigOk = (result == 0);
            handleScanConfigResult(result);
        }
    }

    private void handleScanConfigResult(int result) {
        // Three -1 results in a row go 2→1 with open_ble true, then 1→0 with open_ble true; at 0
        // the count resets to 2 and the action carries no extra. Other failure codes reset the
        // count and send the action without extras.
        if (result == -1) {
            int cnt = retryCount.get();
            Bundle args = new Bundle();
            if (cnt == 0) {
                retryCount.set(2);
            } else {
                retryCount.decrementAndGet();
                args.putBoolean(EXTRA_KEY_OPEN_BLE, true);
            }
            BLEScanService.startActionWithExtras(AppEnvironment.getContext(), ACTION_BLE_DISCOVERY_CLIENT_NOT_READY, args);
        } else if (result == 0) {
            retryCount.set(2);
        } else {
            retryCount.set(2);
            BLEScanService.startAction(AppEnvironment.getContext(), ACTION_BLE_DISCOVERY_CLIENT_NOT_READY);
        }
    }

    private void registerStatusReceiver(Context context) {
        // Built once per open/close cycle. The receiver checks Bluetooth again itself and calls
        // handleBle with whatsNFC false, so a broadcast never shows the restricted notification.
        // Registration with RECEIVER_EXPORTED happens only on API 33 and above, while
        // statusReceiver is set on every version.
        if (statusReceiver == null) {
            statusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(TAG, "onReceive intent:" + intent);
                    boolean openBLE = AppUtils.isBluetoothEnabled();
                    boolean restrictedBle = AppUtils.isBleRestricted(context);
                    Logger.debug(TAG, "registerBLEReceiver isBLEEnabled:" + openBLE + ", isBLERestricted:" + restrictedBle);
                    if (!openBLE || restrictedBle) {
                        return;
                    }
                    handleBle(context, false);
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            Logger.verbose("registerBLEReceiver mBLEStatusReceiver: " + statusReceiver);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_EXPORTED);
            }
        }
    }

    private void resetScanConfig() {
        scanConfigOk = false;
    }

    private void showRestrictedNotification(Context context) {
        // Auto-cancelling notification with id 9; handleBle shows it only once.
        Notification notification = NotificationHelper.createBuilder(context)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.nextpay_bluetooth_state_restricted))
                .setContentText(context.getString(R.string.nextpay_bluetooth_state_restricted_msg))
                .setAutoCancel(true)
                .build();
        NotificationHelper.applyCustomizedIcon(notification, true);
        NotificationHelper.notify(
                context, notification, 9);
    }

    private void showScanStartNotification(Context context) {
        // Preview mode only: the notification uses id 100, so it and the restricted one (id 9)
        // never replace each other. The tone runs on its own thread because it sleeps 500 ms.
        if (AppEnvironment.isPreviewMode()) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            String time = simpleDateFormat.format(new Date());
            NotificationHelper.notify(context,
                    NotificationHelper.createBuilder(context)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle("蓝牙开始扫描 ")
                            .setContentText(time + " 扫描时间")
                            .setAutoCancel(true)
                            .build(),
                    100);
            new Thread(() -> playAlertTone(context)).start();
        }
    }

    public synchronized void close(Context context) {
        Logger.debug(TAG, "close");
        // Clears the scan config first, unregisters with failures logged, nulls the receiver so
        // the next open registers a new one, and stops the local fine scan. The client itself is
        // kept, unlike in releaseNearbyService.
        releaseClient();
        Logger.verbose("close mBLEStatusReceiver: " + statusReceiver);
        if (statusReceiver != null) {
            try {
                context.unregisterReceiver(statusReceiver);
            } catch (Exception e) {
                Logger.error("unregister ble receiver ", e);
            }
            statusReceiver = null;
        }
        stopFineScan();
    }

    private void releaseClient() {
        Logger.debug(TAG, "clearUp isScanConfigResult:" + scanConfigOk
                + ", mDiscoveryClient:" + discoveryClient);
        if (discoveryClient != null) {
            // Clears the config stored under the operate id; scanConfigOk is reset only when a
            // client exists.
            discoveryClient.clearNearbyScanConfig(TSM_CLIENT_OPERATE_ID);
            resetScanConfig();
        }
    }

    private void sendCoarseDeviceFound(Context context, ScanRecord scanRecord) {
        Intent intent = new Intent(context, BLEScanService.class);
        intent.setAction(ACTION_BLE_SCAN_COARSE_DEVICE_FOUND);
        // The coarse intent names both the service class and the app package.
        intent.setPackage("com.miui.dalmedor");
        intent.putExtra(EXTRA_BLE_DEVICE_NAME, scanRecord.getDeviceName());
        intent.putExtra(EXTRA_BLE_ADVERTISING_BYTES, scanRecord.getBytes());
        BroadcastUtils.startService(context, intent);
    }

    private void sendFineDeviceFound(Context context, String deviceName, byte[] advertisingBytes) {
        Intent intent = new Intent(context, BLEScanService.class);
        intent.setAction(ACTION_BLE_SCAN_FINE_DEVICE_FOUND);
        intent.putExtra(EXTRA_BLE_DEVICE_NAME, deviceName);
        intent.putExtra(EXTRA_BLE_ADVERTISING_BYTES, advertisingBytes);
        BroadcastUtils.startService(context, intent);
    }

    public boolean handleScanResultIntent(Context context, Intent intent) {
        // Returns false when the result or its record is missing, and true after forwarding the
        // record as a coarse find.
        ScanResult result = intent.getParcelableExtra("ScanResult");
        if (result == null) {
            return false;
        }
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            return false;
        }
        sendCoarseDeviceFound(context, scanRecord);
        return true;
    }

    public void handleDeviceFoundIntent(Context context, Intent intent) {
        // Both the name and the advertising bytes are required; either missing drops the intent.
        String name = intent.getStringExtra(EXTRA_BLE_DEVICE_NAME);
        if (TextUtils.isEmpty(name)) {
            Logger.debug(TAG, "handleBLEDeviceFound deviceName is null");
            return;
        }
        byte[] advertisingBytes = intent.getByteArrayExtra(EXTRA_BLE_ADVERTISING_BYTES);
        if (advertisingBytes == null) {
            Logger.debug(TAG, "handleBLEDeviceFound advertisingBytes is null");
            return;
        }
        // Created once, lazily; the callback keeps the Context of the first call and uses it for
        // every later fine find.
        if (scanCallback == null) {
            scanCallback = new FineScanCallback() {
                @Override
                public void onFineDeviceFound(String deviceName, byte[] advertisingBytes) {
                    sendFineDeviceFound(context, deviceName, advertisingBytes);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    Logger.info("onScanFailed errorCode:" + errorCode);
                    nearbyScanner.stopScan();
                }
            };
        }
        if (nearbyScanner == null) {
            nearbyScanner = new FineDeviceScanner(context, scanCallback);
        }
        // The expected name follows the UWB entry state, as in setNearbyScanConfig. A coarse name
        // with that prefix is forwarded directly as a fine find; otherwise a local scan starts for
        // it. For example, in the entry state the name "ENTRY_SZ01" leads to
        // startScan("EXIT_SZ02").
        if (TsmUwbManager.isUwbEntry(context)) {
            if (name.startsWith("EXIT_SZ02")) {
                scanCallback.onFineDeviceFound(name, advertisingBytes);
            } else {
                nearbyScanner.startScan("EXIT_SZ02");
            }
        } else {
            if (name.startsWith("ENTRY_SZ01")) {
                scanCallback.onFineDeviceFound(name, advertisingBytes);
            } else {
                nearbyScanner.startScan("ENTRY_SZ01");
            }
        }
    }

    public void stopFineScan() {
        // Does nothing if no fine scan was ever set up.
        if (nearbyScanner != null) {
            nearbyScanner.stopScan();
        }
    }

    public boolean checkCard(String carId, String hceId) {
        // Blocks for up to 2 s on init; clearCarDataInfo runs only after init succeeded, otherwise
        // the result is false.
        return waitForInit() && discoveryClient.clearCarDataInfo(carId, hceId);
    }

    public void releaseNearbyService() {
        Logger.debug(TAG, "clearUpNearbyService isScanConfigResult:" + scanConfigOk
                + ", mDiscoveryClient:" + discoveryClient);
        // After release the client is null, so ensureClient fetches a new one. initResult is
        // false, so the next waitForInit binds the platform again.
        if (discoveryClient != null) {
            discoveryClient.release();
            initResult = false;
            sdkReady = false;
            resetScanConfig();
            discoveryClient = null;
        }
    }

    public MiuiCarDataInfo getCarData(String carId, String hceId) {
        // On init failure the result is a placeholder that carries only the car id.
        if (waitForInit()) {
            return discoveryClient.getCarDataInfo(carId, hceId);
        }
        return new MiuiCarDataInfo.Builder().setCarId(carId).build();
    }

    /**
     * Turns platform scan results into onFineDeviceFound calls with the record's name and raw
     * bytes; results without a record are logged and dropped.
     */
    private abstract static class FineScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            Logger.info("scan fine device from local");
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) {
                Logger.info("scan fine device from local, but scan record is null");
                return;
            }
            onFineDeviceFound(scanRecord.getDeviceName(), scanRecord.getBytes());
        }

        public abstract void onFineDeviceFound(String deviceName, byte[] advertisingBytes);
    }
}
