package com.miui.dalmedor.uwb;

import android.content.Context;

import network.RequestManager;
import network.ResultCallback;
import response.BaseResponse;
import tsm.request.CheckServiceAccessRequest;

/**
 * Asks the server whether this account and device may use the UWB car-key service. The answer
 * goes to the caller's callback; the callers keep it with TsmUwbManager.setUwbSupported.
 */
public class UwbEntryPoint {
    private static final String TARGET_UWB = "UWB";
    private static final UwbEntryPoint INSTANCE = new UwbEntryPoint();

    private UwbEntryPoint() {
    }

    public static UwbEntryPoint getInstance() {
        return INSTANCE;
    }

    /** Sends the service-access check for UWB; the callback gets the server's response. */
    public void checkAndStart(Context context, ResultCallback<BaseResponse> callback) {
        RequestManager.getInstance(context).enqueue(new CheckServiceAccessRequest(TARGET_UWB, null, callback));
    }
}
