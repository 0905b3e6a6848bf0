/*
 * Adapts an asynchronous result callback into a blocking handoff. It writes the outcome into a
 * shared ServiceResult and counts down a latch, so a thread waiting on that latch can read the
 * result afterwards. On success it also records the vehicle OEM id on the view model and sets the
 * name on the returned data.
 */
package com.miui.dalmedor.viewmodel;

import com.miui.dalmedor.evreza.iccoa2.api.EvreZaData;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import evreza.iccoa.ResultCallback;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

class EvreZaCallback implements ResultCallback<EvreZaData> {
    final ServiceResult result;
    final EvreZaViewModel viewModel;
    final CountDownLatch latch;
    final String vehicleOemId;
    final String name;

    EvreZaCallback(EvreZaViewModel viewModel, String vehicleOemId, ServiceResult result, String name, CountDownLatch latch) {
        this.viewModel = viewModel;
        this.vehicleOemId = vehicleOemId;
        this.result = result;
        this.name = name;
        this.latch = latch;
    }

    @Override
    public void onResult(EvreZaData evreZaData) {
        viewModel.saveVehicleOemId(vehicleOemId);
        result.code = 0;
        evreZaData.setName(name);
        result.setData(evreZaData);
        // The latch is counted down only after every field is written, so the waiting thread sees
        // a complete result.
        latch.countDown();
    }

    @Override
    public void onError(String error) {
        // These defaults apply when the error text is not JSON or has no integer resultCode; for
        // example, a plain-text error yields code 20000 with an empty message.
        int resultCode = 20000;
        String resultMessage = "";
        try {
            JSONObject obj = new JSONObject(error);
            resultCode = obj.getInt("resultCode");
            resultMessage = obj.optString("resultMsg", "");
        } catch (JSONException e) {
            Logger.e("parse json for enableEvreZa", e);
        }
        result.code = resultCode;
        result.message = resultMessage;
        latch.countDown();
    }

    @Override
    public void notifyError(int resultCode, String resultMessage, String url) {

    }
}
