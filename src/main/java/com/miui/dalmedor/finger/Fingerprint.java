package com.miui.dalmedor.finger;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.ReflectUtil;

public class Fingerprint {
    private static final String BIOMETRIC_SERVICE = "biometric";

    private Fingerprint() {
    }

    /**
     * Callers may pass null; the manager is then looked up from the context. Failures are only
     * logged, never thrown.
     */
    public static void resetTimeout(Context context, FingerprintManager fingerprintManager) {
        if (fingerprintManager == null) {
            fingerprintManager = (FingerprintManager) context.getSystemService("fingerprint");
        }

        // Up to API 28 the hidden resetTimeout is called on FingerprintManager; later levels call
        // resetLockout on the "biometric" service instead. Both take a null byte[] token.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                ReflectUtil.callObjectMethod(fingerprintManager, "resetTimeout", new Class[]{byte[].class}, new Object[]{null});
            } catch (Exception e) {
                LogUtils.e("call resetTimeout failed", e);
            }
        } else {
            Object biometricManager = context.getSystemService(BIOMETRIC_SERVICE);
            try {
                ReflectUtil.callObjectMethod(biometricManager, "resetLockout", new Class[]{byte[].class}, new Object[]{null});
            } catch (Exception e) {
                LogUtils.e("call resetLockout failed", e);
            }
        }
    }
}
