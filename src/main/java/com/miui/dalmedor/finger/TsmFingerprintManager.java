package com.miui.dalmedor.finger;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.miui.dalmedor.util.LogUtils;

public class TsmFingerprintManager {
    private FingerprintManager mFingerprintManager;
    private CancellationSignal mCancellationSignal;
    private FPIdentityCallback mCallback;
    private FingerprintManager.AuthenticationCallback mFingerAuthCallback = new FingerprintManager.AuthenticationCallback() {
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            LogUtils.w("failed to auth finger, code = " + errMsgId + ", errMsg = " + errString);
            // A canceled error is dropped so that stopping a listen never reaches the caller as an
            // error.
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                return;
            }

            if (mCallback != null) {
                mCallback.onError(errMsgId, String.valueOf(errString));
            }
        }

        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            LogUtils.d("onAuthenticationHelp, helpCode = " + helpMsgId + ", helpString = " + helpString);
        }

        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            LogUtils.v("on finger auth success");
            if (mCallback != null) {
                mCallback.onIdentified();
            }
        }

        public void onAuthenticationFailed() {
            LogUtils.w("failed to auth finger");
            if (mCallback != null) {
                mCallback.onFailed();
            }
        }
    };

    public TsmFingerprintManager(Context context) {
        mFingerprintManager = (FingerprintManager) context.getSystemService("fingerprint");
    }

    /**
     * Replaces any earlier callback. With no hardware or no enrolled finger, the caller gets
     * onNoFingerprint and no authentication starts.
     */
    public void start(FPIdentityCallback callback) {
        LogUtils.d("start finger listener");
        mCallback = callback;
        if (!checkFingerStatus()) {
            if (mCallback != null) {
                mCallback.onNoFingerprint();
            }
            return;
        }

        // The signal is kept across starts until stop() cancels it and sets it to null, so the
        // next start gets a fresh one.
        if (mCancellationSignal == null) {
            mCancellationSignal = new CancellationSignal();
        }

        // No crypto object and flags 0; results come only through mFingerAuthCallback.
        mFingerprintManager.authenticate(null, mCancellationSignal, 0, mFingerAuthCallback, null);
    }

    public void stop() {
        LogUtils.d("stop finger listener");
        // The callback is cleared only when a listen was started, so stop() before start() leaves
        // it set.
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
            mCallback = null;
        }
    }

    /**
     * True only when the hardware is present and at least one fingerprint is enrolled.
     */
    public boolean checkFingerStatus() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }
}
