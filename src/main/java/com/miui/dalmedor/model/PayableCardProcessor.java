package com.miui.dalmedor.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.model.ServiceResult;

import network.ResultCallback;

/**
 * Moves a paid-for card between this phone and the cloud: transfer out, transfer in, and carrying
 * on a card's unfinished business or an unfinished transfer-out order.
 */
public class PayableCardProcessor extends ModelBase {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private CardInfoManager cards() {
        return CardInfoManager.getInstance(getContext());
    }

    /** Moves the card off this phone; a transfer already under way goes on with its token and order. */
    public ServiceResult transferOut(PayableCardInfo cardInfo) {
        Bundle extras = new Bundle();
        if (!TextUtils.isEmpty(cardInfo.getTransferOutToken())) {
            extras.putString("authentication_code", cardInfo.getTransferOutToken());
        }
        if (!TextUtils.isEmpty(cardInfo.getOrderId())) {
            extras.putString("order_id", cardInfo.getOrderId());
        }
        return cards().transferOut(cardInfo, extras);
    }

    /** Carries on the card's unfinished business (orders the server has not completed). */
    public ServiceResult process(PayableCardInfo cardInfo) {
        return cards().processCard(cardInfo);
    }

    /** Finishes the card's transfer-out whose order was left unfinished. */
    public ServiceResult repair(PayableCardInfo cardInfo) {
        OrderInfo order = cardInfo.getUnfinishTransferOutInfo();
        if (order == null) {
            return transferOut(cardInfo);
        }
        Bundle extras = new Bundle();
        extras.putString("order_id", order.mOrderId);
        if (!TextUtils.isEmpty(cardInfo.getTransferOutToken())) {
            extras.putString("authentication_code", cardInfo.getTransferOutToken());
        }
        return cards().transferOut(cardInfo, extras);
    }

    /**
     * Moves the card from the cloud onto this phone in the background; the callback gets the
     * card on the main thread.
     */
    public void submit(final CardInfo cardInfo, final ResultCallback<CardInfo> callback) {
        execute(() -> {
            Bundle extras = new Bundle();
            if (!TextUtils.isEmpty(cardInfo.getOrderId())) {
                extras.putString("order_id", cardInfo.getOrderId());
            }
            ServiceResult result = cards().transferIn(cardInfo, extras);
            mainHandler.post(() -> {
                if (callback == null) {
                    return;
                }
                if (result != null && result.isSuccess()) {
                    callback.onSuccess(cardInfo);
                } else {
                    callback.onFailed(result == null ? -1 : result.code, result == null ? null : result.message, cardInfo);
                }
            });
        });
    }
}
