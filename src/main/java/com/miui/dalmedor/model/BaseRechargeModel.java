package com.miui.dalmedor.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.model.ServiceResult;

import callback.BulletinCallback;

/**
 * The card work of transit cards that the service callers ask for: the card's details, returning
 * the card (refund), and unbinding (removing) the phone's bank cards.
 */
public class BaseRechargeModel extends ModelBase {
    protected Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BaseRechargeModel() {
    }

    public BaseRechargeModel(Context context) {
        this.context = context;
        attach(context, null);
    }

    @Override
    protected void init() {
        if (context == null) {
            context = getContext();
        }
    }

    /**
     * Reads the card's current details in the background; onSuccess (on the main thread) gets the
     * card as the handler returned it, or the card asked about. A card type without a handler fails with code 1.
     */
    public void queryCardInfo(final Context context, final CardInfo cardInfo, final Bundle extras,
                              final BulletinCallback callback) {
        execute(() -> {
            CardOperations handler = CardProcessorRegistry.getProcessor(cardInfo.mCardType);
            ServiceResult result;
            if (handler == null) {
                result = new ServiceResult(CardInfoManager.ERROR_NO_PROCESSOR);
            } else {
                @SuppressWarnings("unchecked")
                ServiceResult status = handler.queryStatus(context, cardInfo, extras);
                result = status == null ? new ServiceResult() : status;
            }
            final ServiceResult r = result;
            mainHandler.post(() -> {
                if (callback == null) {
                    return;
                }
                Object[] data = r.data == null ? new Object[0] : r.data;
                if (r.isSuccess()) {
                    callback.onSuccess(r.code, data.length > 0 && data[0] instanceof CardInfo ? data[0] : cardInfo);
                } else {
                    callback.onFailed(r.code, r.message, data);
                }
            });
        });
    }

    /** Returns the card for a refund; the extras carry the refund order and its token. */
    public ServiceResult returnCard(PayableCardInfo cardInfo, Bundle extras) {
        return CardInfoManager.getInstance(context).returnCard(cardInfo, extras);
    }

    /** Finishes the card's return whose order was left unfinished. */
    public ServiceResult repair(PayableCardInfo cardInfo) {
        Bundle extras = new Bundle();
        OrderInfo order = cardInfo.getUnfinishTransferOutInfo();
        String orderId = order != null ? order.mOrderId : cardInfo.getOrderId();
        if (!TextUtils.isEmpty(orderId)) {
            extras.putString("orderId", orderId);
        }
        if (!TextUtils.isEmpty(cardInfo.getTransferOutToken())) {
            extras.putString("authentication_code", cardInfo.getTransferOutToken());
        }
        return returnCard(cardInfo, extras);
    }

    /** Unbinds the bank cards: deletes every bank card from this phone. */
    public ServiceResult unbind(Context context) {
        return CardInfoManager.getInstance(context).deleteBankCards();
    }

    public void close() {
        release();
    }
}
