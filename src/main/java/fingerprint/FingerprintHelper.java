/*
 * Wraps the platform FingerprintManager so a caller can start and stop a fingerprint
 * authentication and get its outcome through a FingerprintCallback. startListening checks for
 * hardware and enrolled fingerprints, then calls authenticate with a shared CancellationSignal.
 * The inner AuthenticationCallback passes results to the stored callback and clears the listening
 * flag on error and on success. stopListening cancels the signal and drops the callback, so the
 * next start builds a new signal.
 */
package fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.miui.dalmedor.util.Logger;

public class FingerprintHelper {
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private FingerprintCallback callback;
    /**
     * Set just before authenticate and cleared by error, success or stopListening; while it is
     * set, startListening does not start a second session.
     */
    private boolean listening;

    private FingerprintManager.AuthenticationCallback authCallback = new FingerprintManager.AuthenticationCallback() {
        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            Logger.e("failed to auth finger, code = " + errorCode + ", errMsg = " + errString);
            listening = false;
            // Cancel errors, such as the one that follows stopListening, are not passed to the
            // callback.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED)
                return;

            if (callback != null)
                callback.onError(errorCode, String.valueOf(errString));
        }

        @Override
        public void onAuthenticationFailed() {
            Logger.e("failed to auth finger");
            if (callback != null)
                callback.onFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
            Logger.d("onAuthenticationHelp, helpCode = " + helpCode + ", helpString = " + helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            Logger.i("on finger auth success");
            listening = false;
            if (callback != null)
                callback.onSucceeded();
        }
    };

    public FingerprintHelper(Context context) {
        fingerprintManager = (FingerprintManager) context.getApplicationContext().getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintCallback callback) {
        Logger.d("start finger listener");
        // The new callback is stored before any check, so it replaces the one of a running session
        // and gets that session's results.
        this.callback = callback;
        if (!isFingerprintAvailable()) {
            if (this.callback != null)
                this.callback.onUnavailable();

            return;
        } else if (listening)
            return;

        if (cancellationSignal == null)
            cancellationSignal = new CancellationSignal();

        listening = true;
        fingerprintManager.authenticate(null, cancellationSignal, 0, authCallback, null);
    }

    public void stopListening() {
        Logger.d("stop finger listener");
        // With no signal nothing was started, so the callback and the flag are left as they are.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
            callback = null;
            listening = false;
        }
    }
}
