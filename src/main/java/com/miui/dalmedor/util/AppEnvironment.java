package com.miui.dalmedor.util;

import android.content.Context;

import java.io.File;
import java.lang.ref.WeakReference;

import app.cardrecord.CardRecordHelper;
import endpoint.ResponseParser;

public class AppEnvironment {
    /**
     * Weak, so getContext returns null before init or after the context is collected.
     */
    private static WeakReference<Context> contextRef = null;
    private static boolean enabled = true;
    private static NfcFeatureChecker nfcFeatureChecker = null;
    /**
     * Evaluated once at class load from the file's existence; setPreviewMode can override it
     * afterwards.
     */
    private static boolean previewMode = new File("/data/system/xiaomi_account_preview").exists();
    private static String sourceTag = null;

    public static String getSourceTag() {
        return sourceTag;
    }

    public static Context getContext() {
        WeakReference<Context> weakReference = contextRef;
        if (weakReference == null) {
            return null;
        }
        return weakReference.get();
    }

    /**
     * A null context is rejected before any state is touched.
     */
    public static void init(Context context) {
        if (context != null) {
            contextRef = new WeakReference<>(context);
            nfcFeatureChecker = new NfcFeatureChecker(context);
            CardRecordHelper.init(context);
            return;
        }
        throw new IllegalArgumentException("context can't be null!");
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isPreviewMode() {
        return previewMode;
    }

    public static boolean isHostFeatureEnabled() {
        return ResponseParser.isFeatureEnabled();
    }

    /**
     * Requires init first; before that the checker is null. checkLoggedIn creates it lazily
     * instead.
     */
    public static boolean isLoggedIn() {
        return nfcFeatureChecker.isNfcSupported();
    }

    public static boolean checkLoggedIn(Context context) {
        if (nfcFeatureChecker == null) {
            nfcFeatureChecker = new NfcFeatureChecker(context);
        }
        return nfcFeatureChecker.isNfcSupported();
    }

    /** Whether the device has NFC; false before init. */
    public static boolean isNfcSupported() {
        return nfcFeatureChecker != null && nfcFeatureChecker.isNfcSupported();
    }

    /**
     * Whether the device has the secure element the cards live in; it is reached through NFC, so
     * a device without NFC has none. False before init.
     */
    public static boolean isSeSupported() {
        return isNfcSupported();
    }

    /**
     * Whether pages get the request data only as extras; the app also hands it on as one "data"
     * bundle, so nothing is skipped.
     */
    public static boolean isDataBundleSkipped() {
        return false;
    }

    public static void setPreviewMode(boolean z) {
        previewMode = z;
    }

    public static void setFeatureLevel(int i) {
        ResponseParser.setFeatureLevel(i);
    }
}
