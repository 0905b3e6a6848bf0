// Stand-in for the phone's Bluetooth nearby services (package com.xiaomi.bluetooth): the nearby API, the platform service and its params config service.
package stubs.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;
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
 * no radio: a scan configuration is kept and its scan reported started; a device found is one a
 * test's call puts in range (advertise), reported to every scan configured. The service knows the car data of the BLE keys issuer apps paired through it (pairCar),
 * and tells the apps that follow car keys of each key added or removed.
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
        current = new NearbyApi();
        return current;
    }

    /** The nearby service of the phone now running. */
    private static volatile NearbyApi current;

    /**
     * A BLE device in range advertises (its advertising data, with its name): each app that set a
     * scan configuration is told of it.
     */
    public static void advertise(String mac, byte[] advertisingData) throws RemoteException {
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac),
                ScanRecord.parseFromBytes(advertisingData), -50, System.nanoTime());
        for (NearbyScanCallback callback : current.scans.values()) {
            callback.onDeviceFound(result, MiuiNearbyScanInfoV2.CREATOR.createFromParcel(emptyParcel()));
        }
    }

    /** What the service found besides the scan record: nothing more here. */
    private static Parcel emptyParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(new Bundle());
        parcel.setDataPosition(0);
        return parcel;
    }

    public static IBinder platform() {
        CARS.clear();
        return new Platform();
    }

    /** The broadcast that tells apps of a car key's data or state. */
    public static final String ACTION_CAR_DATA = "com.xiaomi.mms.nearby.CAR_DATA_STATE_CHANGED";
    /** The cars issuer apps paired, by car id and issuer package; a new phone (platform()) has none. */
    private static final Map<String, MiuiCarDataInfo> CARS = new ConcurrentHashMap<>();

    /** An issuer app paired a car: the service keeps its data and sends it to the apps. */
    public static void pairCar(Context context, MiuiCarDataInfo car) {
        CARS.put(car.getCarId() + "/" + car.getPackageName(), car);
        context.sendBroadcast(new Intent(ACTION_CAR_DATA).putExtra("event_type", "car_data_detail_info").putExtra("data", car));
    }

    /** An issuer app removed a key of a car ("ALL": every key of the app): the apps are told. */
    public static void removeCar(Context context, String carId, String packageName) {
        CARS.keySet().removeIf(key -> key.endsWith("/" + packageName) && ("ALL".equals(carId) || key.equals(carId + "/" + packageName)));
        context.sendBroadcast(new Intent(ACTION_CAR_DATA).putExtra("event_type", "car_key_delete_state")
                .putExtra("data", "1").putExtra("car_id", carId).putExtra("packageName", packageName));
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
            return CARS.remove(carId + "/" + packageName) != null;
        }

        @Override
        public MiuiCarDataInfo getCarDataInfo(String carId, String packageName) {
            return CARS.get(carId + "/" + packageName);
        }
    }
}
