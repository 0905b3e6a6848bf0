/*
 * Keeps a process-wide map from each key to its last reported availability, fed by per-type
 * RkeStore callbacks. Each report, combined with the current Bluetooth state, becomes one of three
 * listener calls. addListener registers the listener and gives it the current state when the
 * monitor already runs. It also creates the store for the type on first use and subscribes that
 * store to dispatchKeyState. removeListener undoes this: it drops a key's state and stored RKEs
 * when its last listener leaves, and unregisters the monitor when no key is left.
 */
package app.carkey;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.RKE;
import com.miui.dalmedor.util.BluetoothStateMonitor;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Combines each key's availability with the Bluetooth on/off state for BleStateListeners. The
 * first addListener registers one Bluetooth monitor for all keys. It is released once no key has
 * listeners. Stores are kept per type: "EVREZA" gets EvreZaEventDispatcher, and any other
 * type gets RkeSessionManager.
 */
public class KeyStateManager {
    private final Context context;
    private volatile static KeyStateManager INSTANCE;
    /**
     * Starts false and changes only in the monitor's onOn and onOff callbacks.
     */
    private boolean bleOn;
    /**
     * Non-null exactly while the monitor is registered; addListener and removeListener use it as
     * that flag.
     */
    private BluetoothStateMonitor.SimpleBluetoothListener bleStateListener;
    private final Map<String, List<BleStateListener>> listenersByKey;
    private final BluetoothStateMonitor bleMonitor;
    /**
     * A key missing here is read as unavailable.
     */
    private final Map<String, Boolean> stateByKey;
    /**
     * Keyed by the type argument, not by key.
     */
    private final Map<String, RkeStore> managersByKey;

    private KeyStateManager(Context context) {
        // The singleton keeps only the application context, since it outlives any caller.
        this.context = context.getApplicationContext();
        bleMonitor = new BluetoothStateMonitor();
        listenersByKey = new ConcurrentHashMap<>();
        stateByKey = new ConcurrentHashMap<>();
        managersByKey = new ConcurrentHashMap<>();
    }

    /**
     * The state is recorded even when the key has no listeners. Example: bleOn true and enabled
     * false sends onBleEnabledKeyUnavailable to each listener, then asks every store to reset the
     * key's toggle. With bleOn false, enabled is ignored and onBleDisabled is sent.
     */
    private void dispatchKeyState(String key, boolean enabled) {
        stateByKey.put(key, enabled);
        List<BleStateListener> list = listenersByKey.get(key);
        if (list != null) {
            if (bleOn && enabled) {
                for (BleStateListener listener : list) {
                    listener.onBleEnabledKeyAvailable();
                }
            } else if (bleOn) {
                for (BleStateListener listener : list) {
                    listener.onBleEnabledKeyUnavailable();
                }
                resetKeyStates(key);
            } else {
                for (BleStateListener listener : list) {
                    listener.onBleDisabled();
                }
                resetKeyStates(key);
            }
        }
    }

    public static KeyStateManager getInstance(Context context){
        // Double-checked locking on the volatile field. Only the first caller's context is used;
        // later ones are ignored.
        if (INSTANCE == null) {
            synchronized (KeyStateManager.class) {
                if (INSTANCE == null) {INSTANCE = new KeyStateManager(context);}
            }
        }
        return INSTANCE;
    }

    /**
     * Resets the key in every store, not only in the store of the type that reported.
     */
    private void resetKeyStates(String key) {
        for (Map.Entry<String, RkeStore> entry : managersByKey.entrySet()) {
            entry.getValue().resetToggle(key);
        }
    }

    public synchronized void addListener(String type, String key, BleStateListener listener, OperationListener operationListener) {
        // A new listener gets an immediate call only once the monitor exists; the very first
        // listener waits for a monitor callback.
        if (bleStateListener != null) {
            if (bleOn && Boolean.TRUE.equals(stateByKey.getOrDefault(key, Boolean.FALSE))) {
                listener.onBleEnabledKeyAvailable();
            }else if (bleOn) {
                listener.onBleEnabledKeyUnavailable();
            }else{
                listener.onBleDisabled();
            }
        }
        List<BleStateListener> list = listenersByKey.get(key);
        if (list == null) {
            list = new ArrayList<>();
        }
        // A listener already on the list is not added twice, but the store subscription below
        // still runs on every call.
        if(!list.contains(listener)) {
            list.add(listener);
            listenersByKey.put(key, list);
        }
        if (bleStateListener == null) {
            BluetoothStateMonitor.SimpleBluetoothListener simpleBluetoothListener = new BluetoothStateMonitor.SimpleBluetoothListener() {
                @Override
                public void onOff() {
                    Logger.info("check ble is off");
                    bleOn = false;
                    for (Map.Entry<String, List<BleStateListener>> next : listenersByKey.entrySet()) {
                        dispatchKeyState(next.getKey(), false);
                    }
                }

                @Override
                public void onOn() {
                    Logger.info("check ble is on");
                    bleOn = true;
                    // Turning Bluetooth on replays each key's stored availability, so a key that a
                    // store reported available while Bluetooth was off becomes available to
                    // listeners at once.
                    for (Map.Entry<String, List<BleStateListener>> next : listenersByKey.entrySet()) {
                        dispatchKeyState(next.getKey(), Boolean.TRUE.equals(stateByKey.getOrDefault(next.getKey(), Boolean.FALSE)));
                    }
                }
            };
            bleStateListener = simpleBluetoothListener;
            bleMonitor.register(context, simpleBluetoothListener);
        }
        RkeStore store = managersByKey.get(type);
        if (store == null) {
            // TextUtils.equals accepts null, so a null type gets an RkeSessionManager.
            store = TextUtils.equals(type, "EVREZA") ? new EvreZaEventDispatcher(context) : new RkeSessionManager(context);
            managersByKey.put(type, store);
        }
        store.addListener(key, (keyId, available) -> dispatchKeyState(keyId, available), operationListener);
    }

    public synchronized void removeListener(String type, String key, BleStateListener listener, OperationListener operationListener) {
        List<BleStateListener> list = listenersByKey.get(key);
        if (!CollectionUtils.isListEmpty(list)) {
            list.remove(listener);
        }
        RkeStore store = managersByKey.get(type);
        if (store == null) {
            return;
        }
        // When the key's last listener leaves, its listener entry, stored RKEs and availability
        // are dropped together, so a later addListener starts with the key unavailable.
        if (CollectionUtils.isListEmpty(list)) {
            listenersByKey.remove(key);
            store.clearRkes(key);
            stateByKey.remove(key);
        }
        if (CollectionUtils.isMapEmpty(listenersByKey)) {
            // With no keys left, the monitor is unregistered and the next addListener registers a
            // new one.
            BluetoothStateMonitor monitor = bleMonitor;
            if (monitor != null) {
                monitor.unregister();
            }
            bleStateListener = null;
        }
        store.removeListener(key, operationListener);
    }

    /**
     * Not synchronized. An unknown type is ignored, and progress reaches only an existing store.
     */
    public void notifyProgress(String type, String key, int progress, int max) {
        RkeStore store = managersByKey.get(type);
        if (store == null) {
            return;
        }
        store.executeAction(key, progress, max);
    }

    public synchronized void reportStatuses(String type, String key, List<RKE> data, OperationListener operationListener) {
        RkeStore store = managersByKey.get(type);
        if (store == null) {
            return;
        }
        store.reportStatuses(key, data, operationListener);
    }

    /**
     * Each dispatch sends exactly one of these three calls to every listener of the key.
     */
    public interface BleStateListener {
        void onBleDisabled();
        void onBleEnabledKeyAvailable();
        void onBleEnabledKeyUnavailable();
    }

    public interface OperationListener {
        void onProgress(String key, int progress, int max);
        void onCompleted(String key, int state, int action, boolean success, RKE data);
    }

    public interface KeyStateListener {
        void onKeyStateChanged(String key, boolean available);
    }

}
