/*
 * Handles a RESUME_KEY push. It asks the card service to resume one key, retrying with growing
 * pauses, and on success records the key in the local card store and sends the same key id through
 * TsmApiClient.putData. The caller's thread is blocked through the sleeps and queries, while the
 * putData outcome only arrives later in a logging callback.
 */
package com.miui.dalmedor.service;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.ICCOACarKeyCardInfo;
import com.miui.dalmedor.entity.evreza.CarKeyPushPayload;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.LogUtil;

import app.carkey.CarKeyCardService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import evreza.iccoa.ResultCallback;
import evreza.iccoa.TsmApiClient;

public class ResumeKeyPayloadHandler implements CarKeyPushTask {
    @Override
    public boolean matches(CarKeyPushPayload payload) {
        return TextUtils.equals(payload.getAction(), "RESUME_KEY");
    }

    @Override
    public void execute(final Context context, CarKeyPushPayload payload) throws IOException {
        int retry = 0;
        JSONObject params = new JSONObject();
        try {
            params.put("keyId", payload.getKeyID());
        } catch (JSONException e) {
            LogUtil.e("occurs an error to build params ", e);
            // If the JSON cannot be built, nothing is attempted and no exception reaches the
            // caller.
            return;
        }
        ServiceResult result = null;
        // Up to three attempts, waiting 2.5 s longer before each retry
        do {
            try {
                // The pause is retry times 2.5 s: 0 ms, then 2500 ms, then 5000 ms, so three
                // failed attempts spend 7.5 s asleep.
                Thread.sleep(retry * 2500L);
            } catch (Exception e2) {
                Thread.currentThread().interrupt();
                // An interrupt ends the retries; the flag is restored for the caller and the
                // handler fails with a message-less IOException.
                throw new IOException();
            }
            result = new CarKeyCardService().queryCard(context, "ICCOA_V2_RESUME_KEY", params.toString());
        } while ((retry = retry + 1) < 3 && !result.isSuccess());
        if (result.isSuccess()) {
            CardInfoManager manager = CardInfoManager.getInstance(context);
            CardInfo card = manager.getCardInfo(payload.getKeyID());
            // An unknown key gets a new record holding only its key id.
            if (card == null) {
                ICCOACarKeyCardInfo keyCard = new ICCOACarKeyCardInfo();
                card = keyCard;
                keyCard.setKeyId(payload.getKeyID());
            }
            manager.updateCards(card);
            TsmApiClient.getInstance(context).putData(8195, params.toString(), new ResultCallback<Void>() {
                @Override
                public void notifyError(int code, String errCode, String errMsg) {
                }

                @Override
                public void onResult(Void result2) {
                    LogUtil.d(ResumeKeyPayloadHandler.this.getTag(), "call method putData call success");
                }

                @Override
                public void onError(String error) {
                    LogUtil.d(ResumeKeyPayloadHandler.this.getTag(), "call method putData call, " + error);
                }
            });
        }
    }
}
