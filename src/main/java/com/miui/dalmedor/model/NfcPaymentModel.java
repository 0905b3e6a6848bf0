/*
 * Extends card operations on a payable card type with one NFC payment call that takes the context,
 * card, order, NFC Tag and extra arguments and returns a ServiceResult.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.ServiceResult;
import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;

import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;

public interface NfcPaymentModel<T extends PayableCardInfo> extends CardOperations<T> {

    ServiceResult payWithNfc(Context context, T card, OrderInfo orderInfo, Tag tag, Bundle args);
}
