/*
 * Handles a RESUME_DEVICE push by resuming each listed key in turn through the single-key resume
 * handler, each key with its own retries; a null key list does nothing, and an IOException on one
 * key skips the keys after it.
 */
package com.miui.dalmedor.service;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;

import java.io.IOException;

public class ResumeDevicePayloadHandler extends ResumeKeyPayloadHandler {
    @Override
    public boolean matches(CarKeyPushPayload payload) {
        return TextUtils.equals(payload.getAction(), "RESUME_DEVICE");
    }

    @Override
    public void execute(Context context, CarKeyPushPayload payload) throws IOException {
        String[] keyIds = payload.getKeyIDs();
        if (keyIds != null) {
            for (String keyId : keyIds) {
                CarKeyPushPayload carKeyPushPayload1 = new CarKeyPushPayload();
                carKeyPushPayload1.setKeyID(keyId);
                super.execute(context, carKeyPushPayload1);
            }
        }
    }
}
