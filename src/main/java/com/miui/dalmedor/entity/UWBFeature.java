/*
 * Tells the EvreZa client that a vehicle brand's UWB support has changed. The brand id and flag
 * are put into JSON, and the JSON is wrapped as a TLV made of the DKFRequestService JSON payload
 * tag, the encoded byte length and the JSON bytes. That TLV goes to processData with a fixed
 * request code, and the callback only logs the outcome.
 */
package com.miui.dalmedor.entity;

import carkey.TlvUtils;

import android.content.Context;

import com.miui.dalmedor.evreza.ccc.api.EvreZaClient;
import com.miui.dalmedor.evreza.ccc.api.ResultCallback;
import com.miui.dalmedor.service.DKFRequestService;
import com.miui.dalmedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UWBFeature {
    private static final String KEY_UWB = "uwb";

    public void notifyUWBFeatureChanged(Context context, String vehicleBrandId, boolean isSupport) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("vehicleBrandId", vehicleBrandId);
            jo.put("UWB", isSupport);
            // The flag goes under both "UWB" and "uwb"; JSON keys are case-sensitive, so both keys
            // appear in the payload.
            jo.put(KEY_UWB, isSupport);
            // The encoded length is the byte count, not the character count, so a brand id with
            // multi-byte characters still gets a matching length.
            byte[] argObj = jo.toString().getBytes();
            byte[] tlvInputData = TlvUtils.concat3(DKFRequestService.jsonPayloadTag,
                    TlvUtils.encodeLength(argObj.length), argObj);

            EvreZaClient.getInstance(context).processData(8454, tlvInputData,
                    new ResultCallback<byte[]>() {
                        @Override
                        public void onError(Throwable e) {
                            Logger.exception("remoteException when calling putData,", e);
                        }

                        @Override
                        public void onResult(byte[] bytes) {
                            Logger.debug("notify DKF for uwb feature changed");
                        }
                    });
        } catch (JSONException e) {
            // Only JSON building errors reach this handler; errors reported through the callback
            // go to onError instead.
            Logger.error("occur an error when calling putData," + e);
        }
    }
}
