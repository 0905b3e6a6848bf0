/*
 * Runs an NFC recharge as a task on ServiceManager2, using the payment model looked up by the
 * card's type, and posts the ServiceResult to the callback through ServiceManager2.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.nfc.Tag;

import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceManager2;
import com.miui.tsmclient.model.ServiceResult;

import callback.BulletinCallback;

public class RechargeModel extends BaseRechargeModel {

    public RechargeModel(Context context) {
        super(context);
    }

    public void recharge2(final Context context,
                          final PayableCardInfo info,
                          final OrderInfo orderInfo,
                          final Tag tag,
                          final BulletinCallback callback) {
        // A missing card or order fails at once with code 1 and an empty message, without queueing
        // any work; a null callback is simply skipped.
        if (info == null || orderInfo == null) {
            Logger.warn(BaseRechargeModel.class.getSimpleName() + "recharge() param is invalid! info == null:" + (info == null));
            if (null != callback) {
                callback.onFailed(1, "");
            }
            return;
        }

        ServiceManager2.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The model is looked up with this object's stored context, while payWithNfc
                // receives the caller's context; extras are passed as null.
                NfcPaymentModel paymentModel = ServiceManager2.getInstance().getPaymentModel(RechargeModel.this.context, info.mCardType);
                ServiceResult result = paymentModel.payWithNfc(context, info, orderInfo, tag, null);
                ServiceManager2.getInstance().postResult(result, callback);
            }
        });
    }
}
