/*
 * Asks the card service to create an order for a fee id and packs the outcome into a Result.
 * Success gives code 0 with parsed OrderInfo, and an ApiException gives the server's error code
 * and message. As a BaseRxTask, a new Result is created for each subscription and emitted after
 * doLoad.
 */
package com.miui.dalmedor.task;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import card.api.ApiException;
import card.api.CardService;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.LogUtils;

import org.json.JSONObject;

public class CreateOrderTask extends BaseRxTask<CreateOrderTask.Result> {
    private int mFeeId;
    private Bundle mExtras;
    private CardInfo mCardInfo;

    public CreateOrderTask(Context context, int feeId, CardInfo cardInfo, Bundle extraParams) {
        super(context, Result.class);
        this.mFeeId = feeId;
        this.mCardInfo = cardInfo;
        this.mExtras = extraParams;
    }

    @Override
    protected void doLoad(Result result) {
        // A negative fee id returns before any request, so subscribers get a Result with the int
        // default code 0, a null message and no OrderInfo.
        if (mFeeId < 0) {
            return;
        }
        // Stays -2 when the server returns null. Exceptions other than ApiException reach
        // BaseRxTask and go to onError.
        result.mResultCode = -2;
        try {
            JSONObject response = new CardService().createOrder(getContext(), mFeeId, mCardInfo, mExtras);
            if (response != null) {
                OrderInfo info = new OrderInfo();
                info.parse(response);
                LogUtils.d("order create success,orderId: " + info.mOrderId);
                result.mResultCode = 0;
                result.mOrderInfo = info;
            }
        } catch (ApiException e) {
            LogUtils.e("create order failed. errorCode: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
            result.mResultCode = e.mErrorCode;
            result.mResultMsg = e.mErrorMsg;
        }
    }

    /**
     * Must stay public and static with a no-argument constructor, since BaseRxTask creates it
     * through newInstance.
     */
    public static class Result {
        public int mResultCode;
        public String mResultMsg;
        public OrderInfo mOrderInfo;
    }
}
