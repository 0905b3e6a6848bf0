package com.miui.dalmedor.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;

/**
 * One way to pay an order (a payment app or SDK): it starts the payment and reads back its
 * result. parsePayResult answers 0 for paid, a negative code for failed and other codes for the
 * tool's own outcomes (such as cancelled).
 */
public interface IDranoNex {

    /** The request code the payment's activity result comes back under (0: a broadcast instead). */
    int getPayRequestCode();

    boolean isSupport(Context context);

    int parsePayResult(Context context, CardInfo cardInfo, Bundle data);

    int pay(Activity activity, String paymentExtraData, Bundle parameters);
}
