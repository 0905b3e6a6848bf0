/*
 * Static helpers around the NFC adapter: turning off NDEF push, checking and forcing adapter state
 * through reflection, and switching foreground dispatch for an activity. restartNfc blocks the
 * calling thread. It can sleep up to ten seconds waiting after disable and up to ten more waiting
 * after enable, so it belongs off the main thread.
 */
package com.miui.dalmedor.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;

import app.nfc2.NfcAdapterWrapper;

import com.miui.dalmedor.R;

public class NfcUtils {
    /**
     * Shows a failure toast when the wrapper reports NDEF push as not disabled; with no adapter it
     * only logs.
     */
    public static void disableAndroidBeam(Context context) {
        if (NfcAdapter.getDefaultAdapter(context) != null) {
            // 彻底关闭android beam
            boolean result = new NfcAdapterWrapper(context).isNdefPushDisabled();
            if (!result) {
                ViewUtil.showToastFromResource(context, R.string.close_android_beam_failed);
            }
            Logger.i("disable android beam " + result);
        } else {
            Logger.i("disable android beam failed, NfcAdapter is null ");
        }
    }

    /**
     * Calls getAdapterState reflectively and returns true only when it equals 1. Any exception,
     * including unboxing a null result, yields false.
     */
    public static boolean isNfcOn(NfcAdapter nfcAdapter) {
        try {
            int state = (Integer) ReflectionUtils.invokeMethod(nfcAdapter, "getAdapterState", null);
            Logger.i("NfcAdapter getAdapterState " + state);
            return state == 1;
        } catch (Exception e) {
            Logger.e("NfcAdapter getAdapterState ", e);
            return false;
        }
    }

    public static boolean isNfcEnabled(Context context) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * Returns false for a null adapter, for any exception including an interrupted sleep, and for
     * an adapter still disabled after the enable wait.
     */
    public static boolean restartNfc(NfcAdapter nfcAdapter) {
        try {
            if (nfcAdapter == null) {
                Logger.w("restart NFC service failed, adapter is null");
                return false;
            }
            if (nfcAdapter.isEnabled()) {
                // disable is called reflectively with false, then isNfcOn is polled once a second
                // for at most ten checks.
                ReflectionUtils.invokeMethod(nfcAdapter, "disable", new Class[]{boolean.class}, false);
                int count = 0;
                while (count < 10 && !isNfcOn(nfcAdapter)) {
                    Thread.sleep(1000);
                    count++;
                }
            }
            // Also runs when the adapter was already off, so a disabled adapter only goes through
            // the enable half.
            if (!nfcAdapter.isEnabled()) {
                ReflectionUtils.invokeMethod(nfcAdapter, "enable", new Class[]{});
                int count = 0;
                while (count < 10 && !nfcAdapter.isEnabled()) {
                    Thread.sleep(1000);
                    count++;
                }
            }

            if (!nfcAdapter.isEnabled()) {
                Logger.w("restart NFC service failed, adapter is not enabled");
                return false;
            }
        } catch (Exception e) {
            Logger.e("restart NFC service failed", e);
            return false;
        }

        return true;
    }

    /**
     * Enables dispatch only when the adapter exists and is on. The pending intent relaunches this
     * same activity class with SINGLE_TOP, and null filters and tech lists dispatch every tag to
     * it.
     */
    public static void enableNfcForeground(final Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
                    new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    /**
     * Runs whether or not the adapter is currently enabled.
     */
    public static void disableNfcForeground(final Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(activity);
        }
    }
}
