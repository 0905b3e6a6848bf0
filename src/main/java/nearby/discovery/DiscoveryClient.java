/*
 * Keeps one process-wide client that binds two remote services in the Bluetooth package and
 * forwards their events to a single DiscoveryClientCallback. On the nearby path, bindNearby binds
 * the API service, and onServiceConnected stores apiService and reports connection status 0. Scan
 * setup calls then pass scanCallbackStub, so scan events flow back to the callback. On the
 * platform path, bindPlatform binds the platform service, which registers PlatformCallback and
 * requests the params config service; that binder arrives later in PlatformCallback, which reads
 * configVersion and reports platform status 0 or 1. The car data methods run only once
 * configVersion reaches TSL_VERSION4, and nearbyLock and platformLock guard the two groups of
 * service references.
 */
package nearby.discovery;

import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.bluetooth.ble.app.MiuiNearbyScanInfoV2;
import com.android.bluetooth.ble.app.minearby.MiuiCarDataInfo;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import nearbyapi.NearbyApiService;
import nearbyapi.NearbyScanCallback;
import nearbyapi.ParamsConfigService;
import nearbystate.NearbyStates;
import platformservice.PlatformService;
import platformservice.PlatformServiceCallback;

/**
 * Singleton client for two bound services: the nearby API service (scan setup and scan callbacks)
 * and the platform service, which in turn hands back the params config service. One
 * DiscoveryClientCallback receives every status and scan event.
 */
public class DiscoveryClient {
    private static final String TAG = "DiscoveryClient";
    private static final String INTENT_NEARBY_API_BIND = "miui.bluetooth.mible.MiuiNearbyApiServiceForNearby";
    private static final String INTENT_KEY_DATA = "data";
    private static final String INTENT_KEY_TYPE = "event_type";
    private static final String INTENT_KEY_CAR_ID = "car_id";
    private static final String INTENT_KEY_PACKAGE = "packageName";
    private static final String INTENT_CAR_DATA_STATE_CHANGE = "com.xiaomi.mms.nearby.CAR_DATA_STATE_CHANGED";
    private static final String INTENT_MINEARBY_SERVICE_BIND = "miui.bluetooth.minearby.MiuiBluetoothPlatformService";
    /**
     * Threshold compared against configVersion; at or above it the car data calls and broadcasts
     * are enabled and platform status 0 is reported, below it status 1.
     */
    private static final int TSL_VERSION4 = 3;
    private static final String APP_PACKAGE = "com.miui.dalmedor";
    private static final String INTENT_PARAMS_CONFIG_SERVICE_BIND = "com.xiaomi.bluetooth.MIUI_PARAMSCONFIG_SERVICE_BIND";
    private static final String BLE_PACKAGE = "com.xiaomi.bluetooth";
    private static final String SERVICE_PARAMS_CONFIG = "com.android.bluetooth.ble.app.minearby.MiuiBluetoothParamsConfigService";
    private static final String NEARBY_MAC_ADDR = "00000000-0000-0000-0000-000000000000";


    private final Context context;
    private ScanCallbackStub scanCallbackStub;
    private NearbyApiService apiService;

    private final Collection<DiscoveryClientCallback> callbacks;
    /**
     * The one receiver of every event; bindNearby always overwrites it, bindPlatform sets it only
     * while it is null, and binder threads read it without a lock.
     */
    private DiscoveryClientCallback callback;
    private PlatformCallback platformCallback;

    /**
     * Stays -1 until the params config service reports; -1 is below TSL_VERSION4, so car data
     * features stay off until then.
     */
    private int configVersion;

    /**
     * Stays -1 until the platform service answers; any value below 1, including -1, makes the
     * connect handler send the bind broadcast.
     */
    private int platformVersion;

    /**
     * Cleared by release, so the next getInstance builds a new client.
     */
    private static DiscoveryClient instance;

    // nearby service 是否连接成功
    private boolean nearbyBound;
    /**
     * Guards apiService and scanCallbackStub across app and binder threads.
     */
    private Object nearbyLock = new Object();

    /**
     * Guards platformService, configService and platformCallback.
     */
    private Object platformLock = new Object();

    private PlatformService platformService = null;

    private ParamsConfigService configService = null;

    /**
     * Turns connect and disconnect of the API service into connection status 0 and 1.
     */
    private final ServiceConnection nearbyConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected");
            synchronized (nearbyLock) {
                apiService = NearbyApiService.Stub.asInterface(service);
                if (callback != null) {
                    callback.onConnectionStatus(0);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
            synchronized (nearbyLock) {
                if (apiService != null) {
                    apiService = null;
                    scanCallbackStub = null;
                }
            }
            // Notified outside the lock, so the callback may call back into this client without
            // holding nearbyLock.
            if (callback != null) {
                callback.onConnectionStatus(1);
            }
        }
    };

    private final ServiceConnection platformConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected platform service");
            try {
                synchronized (platformLock) {
                    platformService = PlatformService.Stub.asInterface(service);

                    if (platformService != null) {
                        Log.d(TAG, "get package name: " + getPackageName());
                        updatePlatformVersion();

                        // A previous disconnect or unbind sets this to null, so it is rebuilt
                        // before registering.
                        if (platformCallback == null) platformCallback = new PlatformCallback();
                        // The key is the package name followed by the pid, for example
                        // "com.example.app" and 1234 give "com.example.app1234";
                        // unbindPlatformService builds the same key to unregister.
                        platformService.registerCallback(getPackageName() + getPid(), platformCallback);

                        // Older platform versions need an explicit broadcast asking the Bluetooth
                        // package to bind the params config service.
                        if (platformVersion < 1) {
                            Intent intent = new Intent();
                            //通过Intent向BluetoothPlatformService发送广播
                            intent.setAction(INTENT_PARAMS_CONFIG_SERVICE_BIND);
                            intent.setPackage(BLE_PACKAGE);

                            // 发送bind 广播
                            if (context != null) {
                                Log.d(TAG, "sen bind broacast ");
                                context.sendBroadcast(intent);
                            }
                        }

                        Log.d(TAG, "onServiceConnected register" + platformService.requestService(SERVICE_PARAMS_CONFIG, platformCallback));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure while wiring up the platform reports status 1.
                if (callback != null) callback.onPlatformStatus(1);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            synchronized (platformLock) {
                try {

                    if (platformService != null) {
                        platformCallback = null;
                        platformService = null;
                    }


                    if (configService != null) {
                        configService = null;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception: " + ex.toString());
                }

            }
            if (callback != null) callback.onPlatformStatus(1);
        }
    };

    /**
     * Returns an empty name when context is null, so keys and caller names still build without a
     * null.
     */
    private String getPackageName() {
        String packageName = "";
        if (context != null) {
            packageName = context.getOpPackageName();
        }
        return packageName;
    }

    /**
     * Outside an incoming binder call this returns this process's own pid.
     */
    private int getPid() {
        int pid = Binder.getCallingPid();
        Log.d(TAG, "get pid: " + pid);
        return pid;
    }

    /**
     * unbindService throws if the connection is not bound; that is logged, and apiService is
     * cleared in finally either way.
     */
    private void unbindNearbyService() {
        try {
            Log.d(TAG, "unbind Service");
            context.unbindService(nearbyConnection);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        } finally {
            if (apiService != null) {
                apiService = null;
            }

        }

    }

    /**
     * Unregisters with the same package-plus-pid key used at registration, then unbinds; the
     * finally block clears the references under the lock even if either step threw.
     */
    private void unbindPlatformService() {

        try {
            Log.d(TAG, "unbind Service" + configVersion);

            if (platformService != null && platformCallback != null) {
                platformService.unregisterCallback(getPackageName() + getPid());
            }

            context.unbindService(platformConnection);
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.toString());
        } finally {
            try {
                synchronized (platformLock) {
                    if (platformService != null) {
                        platformCallback = null;
                        platformService = null;
                    }


                    if (configService != null) {
                        configService = null;
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex.toString());
            }
        }

    }


    /**
     * Keeps the previous value when configService is null or the remote call fails; it is called
     * with platformLock already held, which Java monitors allow because they are reentrant.
     */
    private void updateConfigVersion() {
        try {
            synchronized (platformLock) {
                if (configService != null) {
                    configVersion = configService.getVersion();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "updateParamConfigVersion= " + configVersion);
    }

    /**
     * Same pattern as updateConfigVersion; the platform connect handler calls it while holding
     * platformLock.
     */
    private void updatePlatformVersion() {
        try {
            synchronized (platformLock) {
                if (platformService != null) {
                    platformVersion = platformService.getVersion();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Log.d(TAG, "updatemPlatformServiceVersion= " + platformVersion);
    }

    /**
     * The flags omit BIND_AUTO_CREATE, so this binding does not start the service, and
     * onServiceConnected fires only once the service exists; returns false if bindService throws.
     */
    private boolean bindNearbyService() {
        boolean result = false;
        try {
            Intent intent = new Intent();
            intent.setAction(INTENT_NEARBY_API_BIND);
            intent.setPackage(BLE_PACKAGE);
            result = context.bindService(intent, nearbyConnection,
                    Context.BIND_WAIVE_PRIORITY);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + e.toString());
        }
        return result;
    }

    /**
     * Uses BIND_AUTO_CREATE, so binding starts the platform service if it is not running.
     */
    private boolean bindPlatformService() {
        boolean result = false;
        try {
            Log.d(TAG, "bind MiuiBluetoothPlatformService");
            Intent intent = new Intent();
            intent.setAction(INTENT_MINEARBY_SERVICE_BIND);
            intent.setPackage(BLE_PACKAGE);

            result = context.bindService(intent, platformConnection,
                    Context.BIND_AUTO_CREATE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Only getInstance calls this; the stubs are created up front so the first bind can pass them.
     */
    private DiscoveryClient(Context context) {
        this.callbacks = new CopyOnWriteArrayList<>();
        this.configVersion = -1;
        this.platformVersion = -1;
        Log.d(TAG, " construct ");
        this.context = context;
        this.scanCallbackStub = new ScanCallbackStub();
        this.platformCallback = new PlatformCallback();
    }

    /**
     * Double-checked creation; the context from the first call is kept and later contexts are
     * ignored until release.
     */
    public static DiscoveryClient getInstance(Context context) {
        if (instance == null) {
            synchronized (DiscoveryClient.class) {
                if (instance == null) {
                    instance = new DiscoveryClient(context);
                }
            }
        }

        return instance;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    /**
     * If the platform is already connected and the config service has arrived, it replays the
     * status (configVersion 3 gives 0, 2 gives 1) and returns true. It returns false while the
     * config is still pending. Otherwise it binds and reports status 2 if binding fails.
     */
    public boolean bindPlatform(DiscoveryClientCallback callback) {

        if (this.callback == null) {
            this.callback = callback;
        }

        synchronized (platformLock) {
            if (platformService != null) {
                if (this.callback != null && configService != null) {
                    if (configVersion >= TSL_VERSION4) {
                        this.callback.onPlatformStatus(0);
                    } else {
                        this.callback.onPlatformStatus(1);
                    }
                    return true;
                }
                return false;
            }

            boolean result = bindPlatformService();
            if (!result) {
                if (this.callback != null) this.callback.onPlatformStatus(2);
            }
            return result;
        }


    }


    /**
     * Replaces the callback even with null. If already connected it replays status 0; otherwise it
     * binds and reports 2 only on failure, while success waits for onServiceConnected.
     */
    public boolean bindNearby(DiscoveryClientCallback callback) {
        this.callback = callback;
        synchronized (nearbyLock) {
            if (null != apiService) {
                Log.w(TAG, "");
                if (this.callback != null) {
                    this.callback.onConnectionStatus(0);
                }
                return true;
            }

            nearbyBound = bindNearbyService();

            if (this.callback != null) {
                if (!nearbyBound) this.callback.onConnectionStatus(2);
            }

            return nearbyBound;
        }

    }

    /**
     * Sends nothing below TSL_VERSION4; otherwise it sends a broadcast limited to APP_PACKAGE,
     * with the event, car id, package and data as extras.
     */
    public void broadcastCarKeyState(String carId, String event, String data, String packageName) {
        try {
            Log.d(TAG, "notifyCarKeyStateChange " + event);
            if (configVersion >= TSL_VERSION4) {
                Intent intent = new Intent();
                intent.setAction(INTENT_CAR_DATA_STATE_CHANGE);
                intent.putExtra(INTENT_KEY_TYPE, event);
                intent.putExtra(INTENT_KEY_CAR_ID, carId);
                intent.putExtra(INTENT_KEY_PACKAGE, packageName);
                intent.putExtra(INTENT_KEY_DATA, data);
                intent.setPackage(APP_PACKAGE);
                if (context != null) {
                    Log.d(TAG, "sen broacast: " + event);
                    context.sendBroadcast(intent);
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Calls apiService without nearbyLock; any exception is caught and only printed, so the caller
     * gets no result.
     */
    public void notifyConnectionStatus(String carId, int state) {

        try {


            Log.d(TAG, "notifyConnectionStatus  setCarId: " + carId + "state:  " + state);

            apiService.notifyConnectionStatus(carId, state, getPackageName());

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the service's state code, or -10 when the API service is not connected or the remote
     * call throws. Passing scanCallbackStub routes later onDeviceFound, onScanStart and onScanStop
     * to callback.
     */
    public int setNearbyScanConfig(int hidIion, byte[] mask, byte[] data, String mac, String packageName) {
        try {
            synchronized (nearbyLock) {
                if (apiService != null) {
                    int state = apiService.setNearbyScanConfig(scanCallbackStub, "", NEARBY_MAC_ADDR, hidIion, mask, data, mac, packageName, getPackageName(), NEARBY_MAC_ADDR, new byte[]{},
                            new byte[]{});
                    Log.d(TAG, "setNearbyScanConfig  STATE: " + NearbyStates.describe(state));
                    return state;
                } else {
                    Log.d(TAG, "mApiService = null ");
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: " + e.toString());
        }

        return -10;
    }

    /**
     * Returns the service's result, or -10 when not connected or the remote call throws.
     */
    public int setScanDeviceName(String name, String mac, boolean enable) {
        int result = -10;
        try {
            synchronized (nearbyLock) {
                if (apiService != null) {
                    String packageName = getPackageName();
                    result = apiService.setScanDeviceName(name, mac, enable, packageName);
                    Log.d(TAG, "setScanDeviceNameString  STATE: " + result + " packageName:" + packageName);
                    return result;
                } else {
                    Log.d(TAG, "mApiService = null ");
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "Exception: " + e.toString());
        }

        return result;
    }

    /**
     * Returns true only when the version gate passes and the service confirms the clear; then it
     * broadcasts the delete event with data "1". Short-circuit evaluation skips the remote call
     * below TSL_VERSION4.
     */
    public boolean clearCarDataInfo(String carId, String packageName) {
        boolean result = false;
        try {
            synchronized (platformLock) {
                Log.d(TAG, "clearCarDataInfo");
                if (configVersion >= TSL_VERSION4 && configService.clearCarDataInfo(carId, packageName)) {
                    broadcastCarKeyState(carId, "car_key_delete_state", "1", packageName);
                    result = true;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception: " + ex.toString());
        }

        return result;
    }

    /**
     * Returns false both when the API service is not connected and when the remote call fails.
     */
    public boolean clearNearbyScanConfig(String packageName) {

        synchronized (nearbyLock) {

            if (apiService != null) {
                try {
                    boolean result = apiService.clearNearbyScanConfig(packageName, getPackageName());
                    Log.d(TAG, "clearNearbyScanConfig  RESULT: " + result);
                    return result;
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Exception: " + ex.toString());
                    return false;
                }
            } else {
                Log.d(TAG, "mApiService = null ");
                return false;
            }
        }
    }

    /**
     * Unbinds nearby first, then the platform service, unregistering before unbinding, then clears
     * all references and the singleton, so this object should not be reused afterwards.
     */
    public void release() {
        unbindNearbyService();
        unbindPlatformService();
        synchronized (nearbyLock) {
            apiService = null;
        }
        callback = null;
        scanCallbackStub = null;
        platformCallback = null;
        instance = null;
        configService = null;
    }

    /**
     * Returns null below TSL_VERSION4 or when the remote call throws.
     */
    public MiuiCarDataInfo getCarDataInfo(String carId, String packageName) {
        synchronized (platformLock) {
            try {
                Log.d(TAG, "getCarDataInfo ");
                if (configVersion >= TSL_VERSION4) {
                    return configService.getCarDataInfo(carId, packageName);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Exception: " + ex.toString());
            }

            return null;
        }


    }

    /**
     * Runs on binder threads and forwards each scan event to whichever callback is set at that
     * moment.
     */
    private class ScanCallbackStub extends NearbyScanCallback.Stub {

        @Override
        public void onDeviceFound(ScanResult btScanResult, MiuiNearbyScanInfoV2 miuiNearbyScanInfo) throws RemoteException {
            Log.d(TAG, "onDeviceFound : " + miuiNearbyScanInfo.toString());
            if (callback != null) {
                callback.onDeviceFound(btScanResult, miuiNearbyScanInfo);
            }

        }

        @Override
        public void onScanStop() throws RemoteException {
            Log.d(TAG, "onScanStop ");
            if (callback != null) {
                callback.onScanStop();
            }
        }

        @Override
        public void onScanStart() throws RemoteException {
            Log.d(TAG, "onScanStart ");
            if (callback != null) {
                callback.onScanStart();
            }

        }

    }

    /**
     * Receives the params config binder requested in the platform connect handler, plus its
     * disconnect.
     */
    private class PlatformCallback extends PlatformServiceCallback.Stub {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) throws RemoteException {
            synchronized (platformLock) {
                Log.d(TAG, "PlatformServiceCallBack, onServiceConnected " + configService);

                // Ignores a repeat connect while a config service is held, so the version is read
                // and the status reported once per connection.
                if (service != null && configService == null) {
                    configService = ParamsConfigService.Stub.asInterface(service);

                    updateConfigVersion();
                    if (callback != null) {
                        if (configService != null) {

                            if (configVersion >= TSL_VERSION4) {
                                callback.onPlatformStatus(0);

                            } else {
                                callback.onPlatformStatus(1);

                            }
                        }
                    }
                    Log.d(TAG, "mCallbackClient=" + callback + ", mConfigService=" + configService);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) throws RemoteException {
            Log.d(TAG, "PlatformServiceCallBack, onServiceDisconnected");
            if (callback != null) callback.onPlatformStatus(1);
            synchronized (platformLock) {
                if (configService != null) {
                    configService = null;
                }
                if (platformService != null) {
                    platformCallback = null;
                    platformService = null;
                }
            }
        }
    }
}
