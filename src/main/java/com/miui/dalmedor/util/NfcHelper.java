/*
 * Waits up to ten seconds for the default NFC adapter to become enabled, checking once a second on
 * a Handler. Whichever comes first, enabled or the timeout, removes the other runnable and calls
 * the matching callback method. cancel drops every pending post and the handler, so the next
 * waitForNfc makes a fresh one.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Handler;

public class NfcHelper {
    private Handler handler;
    private Runnable pollRunnable;
    private Runnable timeoutRunnable;

    public void cancel() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    public void waitForNfc(final Context context, final NfcWaitCallback callback) {
        if (handler == null) {
            // new Handler() binds to the calling thread's looper, so waitForNfc must be called on
            // a thread that has one.
            handler = new Handler();
        }
        pollRunnable = new Runnable() {
            @Override
            public void run() {
                if (NfcAdapter.getDefaultAdapter(context).isEnabled()) {
                    handler.removeCallbacks(timeoutRunnable);
                    callback.onEnabled();
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(pollRunnable);
                callback.onTimeout();
            }
        };
        handler.postDelayed(timeoutRunnable, 10 * 1000);
        handler.post(pollRunnable);
    }

    public interface NfcWaitCallback {
        void onEnabled();

        void onTimeout();
    }

}
