/*
 * Creates a payment order through CardService and fills the OrderResult that ResultTask supplies.
 * On success it sets code 0 and the parsed OrderInfo. On an ApiException it copies the error code
 * and message, and the error info as an ErrorInfo when it parses, or as the raw object when it
 * does not.
 */
package task;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.Logger;

import card.api.ApiException;
import card.api.CardService;

import gartaza.GartazaHelper;

import org.json.JSONObject;

public class CreateOrderTask extends ResultTask<CreateOrderTask.OrderResult> {
    private int type;
    private CardInfo cardInfo;
    private Bundle extras;

    public CreateOrderTask(Context context, int type, CardInfo cardInfo, Bundle extras) {
        super(context, OrderResult.class);
        this.type = type;
        this.cardInfo = cardInfo;
        this.extras = extras;
    }

    @Override
    protected void execute(OrderResult result) {
        // A negative type returns before any request, leaving the result with its field defaults
        // (code 0, null orderInfo).
        if (this.type < 0) {
            return;
        }

        // -2 is the code left in place when createOrder returns null without throwing.
        result.code = -2;
        try {
            // The verify key is put into extras before the request, and the same bundle is then
            // sent to createOrder.
            GartazaHelper.putVerifyKeyInBundle(this.extras);
            JSONObject order = new CardService().createOrder(
                    getContext(), this.type, this.cardInfo, this.extras);
            if (order != null) {
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.parse(order);
                Logger.i("order create success,orderId: " + orderInfo.mOrderId);

                result.code = 0;
                result.orderInfo = orderInfo;
            }
        } catch (ApiException e) {
            Logger.e("create order failed. errorCode: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
            result.code = e.mErrorCode;
            result.message = e.mErrorMsg;
            Object errorInfo = e.mErrorInfo;
            // JSON error info is converted through its string form into ErrorInfo. If Gson throws,
            // the original JSONObject is kept, so errorInfo may hold either type.
            if (errorInfo instanceof JSONObject) {
                JSONObject errorInfoJson = (JSONObject) errorInfo;
                try {
                    result.errorInfo  = new Gson().fromJson(String.valueOf(errorInfoJson), ErrorInfo.class);
                } catch (Exception exception) {
                    Logger.e("create order from json exception ", exception);
                    result.errorInfo = e.mErrorInfo;
                }
            } else {
                result.errorInfo = errorInfo;
            }
        }
    }

    /**
     * Needs a public no-argument constructor, because ResultTask builds it with Class.newInstance.
     */
    public static class OrderResult {
        public int code;
        public String message;
        public Object errorInfo;
        public OrderInfo orderInfo;
    }
}
