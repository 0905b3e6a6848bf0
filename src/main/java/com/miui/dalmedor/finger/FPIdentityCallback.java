package com.miui.dalmedor.finger;

/**
 * What a fingerprint check tells its caller.
 */
public interface FPIdentityCallback {
    void onIdentified();

    void onFailed();

    void onError(int errorCode, String errorMsg);

    void onNoFingerprint();
}
