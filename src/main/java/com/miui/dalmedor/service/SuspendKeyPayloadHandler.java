/*
 * Handles a SUSPEND_KEY push. It asks the card service to suspend one key, retrying up to three
 * times, and after a success it stores the key's card record and sends the same key id JSON
 * through TsmApiClient.putData. Retries and queries block the caller, but putData returns at once
 * and its callback only logs.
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

public class SuspendKeyPayloadHandler implements CarKeyPushTask {
    @Override
    public boolean matches(CarKeyPushPayload payload) {
        return TextUtils.equals(payload.getAction(), "SUSPEND_KEY");
    }

    @Override
    public void execute(final Context context, CarKeyPushPayload payload) throws IOException {
        int retry = 0;
        JSONObject params = new JSONObject();
        try {
            params.put("keyId", payload.getKeyID());
        } catch (JSONException e) {
            LogUtil.e("occurs an error to build params ", e);
            // A JSON failure is logged and the handler returns without querying anything.
            return;
        }
        ServiceResult result = null;
        // Up to three attempts, waiting 2.5 s longer before each retry
        do {
            try {
                // Attempt n waits (n - 1) times 2.5 s, so the waits are 0, 2500 and 5000 ms.
                Thread.sleep(retry * 2500L);
            } catch (Exception e2) {
                Thread.currentThread().interrupt();
                // Interruption restores the thread's flag and surfaces as an IOException with no
                // message.
                throw new IOException();
            }
            result = new CarKeyCardService().queryCard(context, "ICCOA_V2_SUSPEND_KEY", params.toString());
        } while ((retry = retry + 1) < 3 && !result.isSuccess());
        if (result.isSuccess()) {
            CardInfoManager manager = CardInfoManager.getInstance(context);
            CardInfo card = manager.getCardInfo(payload.getKeyID());
            // A key with no stored card gets a fresh record carrying just its key id, so
            // updateCards always receives a card.
            if (card == null) {
                ICCOACarKeyCardInfo keyCard = new ICCOACarKeyCardInfo();
                card = keyCard;
                keyCard.setKeyId(payload.getKeyID());
            }
            manager.updateCards(card);
            // Sent only after a successful suspend, with no retry; notifyError is ignored.
            TsmApiClient.getInstance(context).putData(8194, params.toString(), new ResultCallback<Void>() {
                @Override
                public void notifyError(int code, String errCode, String errMsg) {
                }

                @Override
                public void onResult(Void result2) {
                    LogUtil.i("call method putData call success");
                }

                @Override
                public void onError(String error) {
                    LogUtil.i("call method putData call, " + error);
                }
            });
        }
    }
}
