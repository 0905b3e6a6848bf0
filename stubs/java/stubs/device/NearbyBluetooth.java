// Stand-in for the phone's Bluetooth nearby services (package com.xiaomi.bluetooth): the nearby API, the platform service and its params config service.
package stubs.device;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import nearbyapi.NearbyApiService;
import nearbyapi.NearbyScanCallback;
import nearbyapi.ParamsConfigService;
import platformservice.PlatformService;
import platformservice.PlatformServiceCallback;

/**
 * The binders the system Bluetooth app hands out to apps that bind its nearby services. There is
 * no radio: a scan configuration is kept and its scan reported started, but no car is ever
 * found, so the service knows no car data.
 */
public final class NearbyBluetooth {
    public static final String PACKAGE = "com.xiaomi.bluetooth";
    public static final String ACTION_NEARBY_API = "miui.bluetooth.mible.MiuiNearbyApiServiceForNearby";
    public static final String ACTION_PLATFORM = "miui.bluetooth.minearby.MiuiBluetoothPlatformService";
    static final String PARAMS_CONFIG = "com.android.bluetooth.ble.app.minearby.MiuiBluetoothParamsConfigService";
    /** The platform service's version: 1 and above hand out sub-services on request. */
    static final int PLATFORM_VERSION = 1;
    /** The params config version that keeps car data (the fourth key-service revision). */
    static final int PARAMS_CONFIG_VERSION = 3;
    static final int SUCCESS = 0;

    private NearbyBluetooth() {
    }

    public static IBinder nearbyApi() {
        return new NearbyApi();
    }

    public static IBinder platform() {
        return new Platform();
    }

    private static final class NearbyApi extends NearbyApiService.Stub {
        private final Map<String, NearbyScanCallback> scans = new ConcurrentHashMap<>();
        private final Map<String, Integer> connections = new ConcurrentHashMap<>();

        @Override
        public int setNearbyScanConfig(NearbyScanCallback callback, String name, String uuid, int hidIion, byte[] mask,
                byte[] data, String mac, String packageName, String callerPackage, String serviceUuid,
                byte[] serviceData, byte[] serviceDataMask) throws RemoteException {
            scans.put(packageName, callback);
            callback.onScanStart();
            return SUCCESS;
        }

        @Override
        public int setScanDeviceName(String name, String mac, boolean enable, String packageName) {
            return SUCCESS;
        }

        @Override
        public boolean clearNearbyScanConfig(String packageName, String callerPackage) throws RemoteException {
            NearbyScanCallback callback = scans.remove(packageName);
            if (callback != null) {
                callback.onScanStop();
            }
            return callback != null;
        }

        @Override
        public void notifyConnectionStatus(String carId, int state, String callerPackage) {
            connections.put(carId, state);
        }
    }

    private static final class Platform extends PlatformService.Stub {
        private final Map<String, PlatformServiceCallback> callbacks = new ConcurrentHashMap<>();
        private final ParamsConfig paramsConfig = new ParamsConfig();

        @Override
        public int getVersion() {
            return PLATFORM_VERSION;
        }

        @Override
        public void registerCallback(String key, PlatformServiceCallback callback) {
            callbacks.put(key, callback);
        }

        @Override
        public void unregisterCallback(String key) {
            callbacks.remove(key);
        }

        @Override
        public boolean requestService(String serviceName, PlatformServiceCallback callback) throws RemoteException {
            if (!PARAMS_CONFIG.equals(serviceName)) {
                return false;
            }
            callback.onServiceConnected(new ComponentName(PACKAGE, PARAMS_CONFIG), paramsConfig);
            return true;
        }
    }

    private static final class ParamsConfig extends ParamsConfigService.Stub {
        @Override
        public int getVersion() {
            return PARAMS_CONFIG_VERSION;
        }

        @Override
        public boolean clearCarDataInfo(String carId, String packageName) {
            return true;
        }

        @Override
        public MiuiCarDataInfo getCarDataInfo(String carId, String packageName) {
            return null;
        }
    }
}
