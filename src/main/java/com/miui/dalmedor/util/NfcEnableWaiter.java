package com.miui.dalmedor.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.os.Handler;
import android.os.Looper;

/**
 * Waits for NFC to be switched on (for example after it restarts with a new RF configuration):
 * reports onEnabled once the adapter is on, or onTimeout when it is not on within
 * {@link #TIMEOUT_MS}. Both arrive on the main thread; a wait ends with the first of them or with
 * cancel. A new wait cancels the previous one.
 */
public class NfcEnableWaiter {
    static final long TIMEOUT_MS = 10000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private NfcWaitCallback callback;
    private BroadcastReceiver receiver;
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            NfcWaitCallback waiting = callback;
            cancel();
            if (waiting != null) {
                waiting.onTimeout();
            }
        }
    };

    public void waitForNfc(Context context, NfcWaitCallback callback) {
        cancel();
        this.context = context.getApplicationContext();
        this.callback = callback;
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this.context);
        if (adapter != null && adapter.isEnabled()) {
            handler.post(this::finishEnabled);
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF);
                Logger.d("NfcEnableWaiter nfc state: " + state);
                if (state == NfcAdapter.STATE_ON) {
                    finishEnabled();
                }
            }
        };
        this.context.registerReceiver(receiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        handler.postDelayed(timeout, TIMEOUT_MS);
    }

    private void finishEnabled() {
        NfcWaitCallback waiting = callback;
        cancel();
        if (waiting != null) {
            waiting.onEnabled();
        }
    }

    /** Stops waiting; no callback follows. */
    public void cancel() {
        handler.removeCallbacksAndMessages(null);
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        callback = null;
    }

    public interface NfcWaitCallback {
        void onEnabled();

        void onTimeout();
    }
}
