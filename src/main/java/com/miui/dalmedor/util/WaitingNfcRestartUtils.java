/*
 * Polls the default NFC adapter until it reports enabled, or gives up after ten seconds. Both
 * checks run on one static Handler, which is bound to the looper of the thread that first calls
 * waitNfcRestart. The poll and timeout runnables cancel each other: success removes the timeout,
 * and the timeout removes the poll, so one listener callback wins.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Handler;

public class WaitingNfcRestartUtils {

    /**
     * 等待Nfc重启的时间
     * 默认给予10秒
     */
    private static final int WAITING_NFC_MAX_TIME = 10;

    public static void waitNfcRestart(final Context context, final OnCheckNfcStateListener listener) {
        // The no-argument Handler uses the calling thread's Looper, and later calls reuse that
        // same Handler.
        if (mHandler == null) {
            mHandler = new Handler();
        }

        mWaitingNfcRunnable = new Runnable() {

            @Override
            public void run() {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if (nfcAdapter.isEnabled()) {
                    mHandler.removeCallbacks(mTimeOutRunnable);
                    listener.onNfcRestartSuccess();
                } else {
                    // The runnable re-posts itself, so NFC is checked every CHECK_NFC_INTERVAL
                    // (1000 ms) until it is enabled or the timeout cancels it.
                    mHandler.postDelayed(this, CHECK_NFC_INTERVAL);
                }
            }
        };

        mTimeOutRunnable = new Runnable() {

            @Override
            public void run() {
                mHandler.removeCallbacks(mWaitingNfcRunnable);
                listener.onNfcCheckTimeOut();
            }
        };

        // The timeout is 10 × 1000L = 10000 ms. The first poll is posted with no delay, so it runs
        // on the next looper pass.
        mHandler.postDelayed(mTimeOutRunnable, WAITING_NFC_MAX_TIME * 1000L);
        mHandler.post(mWaitingNfcRunnable);
    }

    private static final int CHECK_NFC_INTERVAL = 1000;

    private static Handler mHandler;
    private static Runnable mWaitingNfcRunnable;
    private static Runnable mTimeOutRunnable;


    public interface OnCheckNfcStateListener {

        public void onNfcRestartSuccess();

        public void onNfcCheckTimeOut();
    }

}
