/*
 * Reads once, at construction, whether the device declares the NFC system feature and returns that
 * cached answer from then on.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class NfcFeatureChecker {
    private boolean nfcSupported;

    public NfcFeatureChecker(Context context) {
        PackageManager packageManager = context.getPackageManager();
        nfcSupported = packageManager.hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public boolean isNfcSupported() {
        return nfcSupported;
    }
}
