/*
 * Tracks the Bluetooth adapter and reports its changes to one listener. register stores the
 * context and registers a receiver once for adapter-state and ACL broadcasts. It then reads the
 * current adapter state on a pooled thread and posts onOn or onOff to the main thread. unregister
 * removes the receiver, shuts the pool down and drops any pending posts. A later register call
 * reuses the existing receiver, so broadcasts keep going to the first listener, while the new
 * listener gets only the initial state callback.
 */
package com.miui.dalmedor.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BluetoothStateMonitor {
    /**
     * Created lazily by register and shut down and cleared by unregister, so a register after
     * unregister builds a fresh pool.
     */
    private ExecutorService executor;

    /**
     * Bound to the main looper, so the initial onOn or onOff callbacks always run on the main
     * thread, whatever thread read the state.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private StateReceiver receiver;
    private Context context;

    public interface BluetoothListener {
        void onOn();

        void onOff();

        void onTurningOn();

        void onTurningOff();

        void onConnected();

        void onConnecting();

        void onDisconnected();

        void onDisconnecting();

        void onAclDisconnected();

        void onStateChanged();
    }

    /**
     * Leaves only onOn and onOff abstract; the other eight callbacks default to no-ops, so a
     * subclass must supply the two power states.
     */
    public abstract static class SimpleBluetoothListener implements BluetoothListener {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnecting() {
        }

        @Override
        public void onAclDisconnected() {
        }

        @Override
        public void onTurningOn() {
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onTurningOff() {
        }

        @Override
        public void onStateChanged() {
        }
    }

    public void register(Context context, BluetoothListener bluetoothListener) {
        if (context == null || bluetoothListener == null) {
            throw new IllegalArgumentException(
                    String.format("necessary param is null: context = %s, bluetoothListener = %s",
                            context,
                            bluetoothListener));
        }
        this.context = context;
        // The receiver and its listener are fixed on the first call; later calls with another
        // listener do not replace it for broadcasts.
        if (receiver == null) {
            receiver = new StateReceiver(bluetoothListener);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(receiver, intentFilter);
        }

        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        // Reading the adapter and the global setting happens on the pool; the result comes back
        // through the main-thread handler.
        executor.execute(() -> notifyState(bluetoothListener));
    }


    public void unregister() {
        // Context.unregisterReceiver throws for a receiver that is not registered, so this guard
        // makes a second unregister, or one with no prior register, a no-op.
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
        // Drops pending onOn or onOff posts so that no callback reaches the listener after
        // unregister returns.
        handler.removeCallbacksAndMessages(null);
    }

    private static class StateReceiver extends BroadcastReceiver {
        private final BluetoothListener listener;

        public StateReceiver(BluetoothListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // Each recognised state calls its own method, then onStateChanged runs after
                    // the switch; a value matching no case still triggers onStateChanged.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF -> listener.onOff();
                        case BluetoothAdapter.STATE_TURNING_OFF -> listener.onTurningOff();
                        case BluetoothAdapter.STATE_ON -> listener.onOn();
                        case BluetoothAdapter.STATE_TURNING_ON -> listener.onTurningOn();
                        case BluetoothAdapter.STATE_CONNECTED -> listener.onConnected();
                        case BluetoothAdapter.STATE_CONNECTING -> listener.onConnecting();
                        case BluetoothAdapter.STATE_DISCONNECTED -> listener.onDisconnected();
                        case BluetoothAdapter.STATE_DISCONNECTING -> listener.onDisconnecting();
                    }
                    break;
                // ACL connect has no dedicated callback but still falls through to onStateChanged.
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    break;
                // Returns instead of breaking, so an ACL disconnect fires onAclDisconnected only
                // and skips onStateChanged.
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    listener.onAclDisconnected();
                    return;
                default:
                    return;
            }
            listener.onStateChanged();
        }
    }

    private void notifyState(BluetoothListener listener) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            // The setting defaults to 0 when unset; a value of 1 makes an enabled adapter report
            // onOff.
            final int isBluetoothRestrictState = SettingsHelper.getGlobalInt(context, "bluetooth_restricte_state", 0);
            if (isBluetoothRestrictState == 1) {
                handler.post(listener::onOff);
                return;
            }
            handler.post(listener::onOn);
            return;
        }
        handler.post(listener::onOff);
    }
}
