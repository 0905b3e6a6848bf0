package com.miui.dalmedor.model;

import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;

import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.model.ServiceResult;

/**
 * The payment operations of a payable card, as PaymentModel runs them. pay writes a paid order onto
 * the card: the card kind's handler runs the recharge (a TSM session whose commands the server
 * sends for the card's secure element, or over the tag of a card held to the phone); query reads
 * the card's state. A PayApi made around another one hands each call on to it.
 */
public class PayApi {
    private final PayApi delegate;

    public PayApi() {
        this(null);
    }

    public PayApi(PayApi delegate) {
        this.delegate = delegate;
    }

    public ServiceResult pay(Context context, PayableCardInfo info, OrderInfo orderInfo, Tag tag, Bundle extras) {
        if (delegate != null) {
            return delegate.pay(context, info, orderInfo, tag, extras);
        }
        CardOperations handler = CardProcessorRegistry.getProcessor(info.mCardType);
        if (handler == null) {
            return new ServiceResult(ERROR_NO_HANDLER, "no handler for " + info.mCardType);
        }
        if (extras == null) {
            extras = new Bundle();
        }
        if (orderInfo != null) {
            extras.putString("order_id", orderInfo.mOrderId);
        }
        if (tag != null) {
            extras.putParcelable("nfc_tag", tag);
        }
        return handler.update(context, info, extras);
    }

    public ServiceResult query(Context context, PayableCardInfo cardInfo, Bundle extras) {
        if (delegate != null) {
            return delegate.query(context, cardInfo, extras);
        }
        CardOperations handler = CardProcessorRegistry.getProcessor(cardInfo.mCardType);
        if (handler == null) {
            return new ServiceResult(ERROR_NO_HANDLER, "no handler for " + cardInfo.mCardType);
        }
        return handler.queryStatus(context, cardInfo, extras);
    }

    /** Result code when the card's kind has no handler in this program. */
    public static final int ERROR_NO_HANDLER = 1001;
}
