/*
 * Callbacks through which FingerprintHelper reports fingerprint authentication outcomes to its
 * caller.
 */
package fingerprint;

public interface FingerprintCallback {
    void onError(int errMsgId, String errString);

    void onFailed();

    void onUnavailable();

    void onSucceeded();
}
