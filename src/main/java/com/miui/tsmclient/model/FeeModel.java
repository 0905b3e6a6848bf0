/*
 * Sends fee requests for a card one at a time: starting a new one cancels the previous, and
 * release cancels the one still tracked. The callback passed in travels with the queued request
 * and receives its outcome.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.ModelBase;
import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.FeeInfo;

import network.RequestManager;
import network.ResultCallback;
import request.FeeRequest;

public class FeeModel extends ModelBase {
    private FeeRequest feeRequest;

    public static FeeModel create(Context context) {
        FeeModel model = new FeeModel();
        model.attach(context, null);
        return model;
    }

    public void startFeeRequest(CardInfo cardInfo, FeeInfo feeInfo, Bundle extraData, ResultCallback callback) {
        if (this.feeRequest != null) {
            RequestManager.getInstance(getContext()).cancel(this.feeRequest);
        }
        this.feeRequest = new FeeRequest(getContext(), cardInfo, feeInfo, extraData, callback);
        RequestManager.getInstance(getContext()).enqueue(this.feeRequest);
    }

    @Override
    public void release() {
        if (this.feeRequest != null) {
            RequestManager.getInstance(getContext()).cancel(this.feeRequest);
        }
    }
}
