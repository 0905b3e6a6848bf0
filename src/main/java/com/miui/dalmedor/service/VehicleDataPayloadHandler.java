/*
 * Handles pushes whose event type is VEHICLE_PROPRIETARY_DATA_UPDATED, matching on the event type
 * rather than the action that the key handlers test. It packs the key id and the payload's data
 * into a JSON object and passes it to TsmApiClient.putData with code 12289, returning at once
 * while the callback only logs.
 */
package com.miui.dalmedor.service;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;
import com.miui.dalmedor.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

public class VehicleDataPayloadHandler implements CarKeyPushTask {
    @Override
    public boolean matches(CarKeyPushPayload payload) {
        return TextUtils.equals("VEHICLE_PROPRIETARY_DATA_UPDATED", payload.getEventType());
    }

    @Override
    public void execute(final Context context, CarKeyPushPayload payload) {
        try {
            JSONObject params = new JSONObject();
            params.put("keyId", payload.getKeyID());
            params.put("vehicleProprietaryData", payload.getData());
            TsmApiClient.getInstance(context).putData(12289, params.toString(), new ResultCallback<Void>() {
                @Override
                public void notifyError(int code, String errCode, String errMsg) {
                }

                @Override
                public void onResult(Void result) {
                    LogUtil.d(VehicleDataPayloadHandler.this.getTag(), "call method putData call success");
                }

                @Override
                public void onError(String error) {
                    LogUtil.d(VehicleDataPayloadHandler.this.getTag(), "put data error: " + error);
                }
            });
        } catch (JSONException e) {
            // A JSON failure is logged and the vehicle data is dropped, with no retry and no
            // notice to the callback.
            LogUtil.e("occurs an error to build params ", e);
        }
    }
}
