/*
 * Handles NFC payment for a card type through a PayApi chosen by the configured operation type.
 * For ASYNC cards, the inherited operation is run through a CardRequestExecutor inside an
 * AsyncPayApi; otherwise it is wrapped in a new PayApi. payWithNfc adds the order's city id to
 * extras, delegates to pay, and drops the order from the card's unfinished list when the result
 * code is 0.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;

import app.tsm.operation.BaseCardHandler;
import app.tsm.operation.CardRequestExecutor;

import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;

public class PaymentModel<C extends PayableCardInfo>
    extends BaseCardHandler<PayApi, C>
    implements NfcPaymentModel<C> {
    private PayApi mApi;

    public PaymentModel(String cardType) {
        // Starts from the inherited operation, then replaces it with the wrapper chosen below.
        mApi = operation;
        CardConfigManager.CardConfig.OperationType operationType = CardConfigManager.getInstance().getOperationType(cardType);
        if (operationType == CardConfigManager.CardConfig.OperationType.ASYNC) {
            CardRequestExecutor executor = new CardRequestExecutor(mApi);
            mApi = new AsyncPayApi(executor);
        } else {
            mApi = new PayApi(mApi);
        }
    }

    @Override
    protected PayApi createOperation() {
        return new PayApi();
    }

    @Override
    public ServiceResult payWithNfc(
            Context context, C info, OrderInfo orderInfo, Tag tag, Bundle extras) {
        // A null bundle is replaced so that the city id can still be attached.
        if (null == extras) {
            extras = new Bundle();
        }
        if (orderInfo != null && !TextUtils.isEmpty(orderInfo.mCityId)) {
            extras.putString("extra_city_id", orderInfo.mCityId);
        }
        ServiceResult result = mApi.pay(context, info, orderInfo, tag, extras);
        // Only code 0 removes the order; for example, a result with code 0 takes orderInfo out of
        // info.mUnfinishOrderInfos.
        if (result.code == 0) {
            info.mUnfinishOrderInfos.remove(orderInfo);
        }
        return result;
    }

    @Override
    public ServiceResult queryStatus(Context context, C cardInfo, Bundle extras) {
        return mApi.query(context, cardInfo, extras);
    }

    @Override
    public ServiceResult prepare(Context context, C card) {
        return super.prepare(context, card);
    }
}
