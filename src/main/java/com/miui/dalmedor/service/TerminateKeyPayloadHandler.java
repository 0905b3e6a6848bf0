/*
 * Handles a TERMINATE_KEY push by asking TsmApiClient to terminate the payload's key, with the
 * termination type REMOTE in the bundle. The call returns without waiting, and the result or error
 * string is only logged: there is no retry, no local card update, and notifyError does nothing.
 */
package com.miui.dalmedor.service;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;
import com.miui.dalmedor.util.LogUtil;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

public class TerminateKeyPayloadHandler implements CarKeyPushTask {
    @Override
    public boolean matches(CarKeyPushPayload payload) {
        return TextUtils.equals(payload.getAction(), "TERMINATE_KEY");
    }

    @Override
    public void execute(Context context, CarKeyPushPayload payload) {
        Bundle params = new Bundle();
        // This is the only entry in the bundle, so no other termination parameters are sent.
        params.putString("terminationType", "REMOTE");
        TsmApiClient.getInstance(context).terminateKey(payload.getKeyID(), params, new ResultCallback<String>() {
            @Override
            public void notifyError(int code, String errCode, String errMsg) {
            }

            @Override
            public void onResult(String s) {
                LogUtil.d(TerminateKeyPayloadHandler.this.getTag(), "terminate result: " + s);
            }

            @Override
            public void onError(String s) {
                LogUtil.d(TerminateKeyPayloadHandler.this.getTag(), "terminate error: " + s);
            }
        });
    }
}
