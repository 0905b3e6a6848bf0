/*
 * Recharges payable transit cards through a card client picked per card type: the constructor
 * wraps the current mMiTSMCardClient in an async or plain PayableCardClient, depending on the
 * configured operation type. recharge opens an SE transaction, passes the order's city id in args,
 * delegates to that client, drops the order from the card's unfinished list on success, then ends
 * the transaction.
 */
package com.miui.tsmclient.model;

import android.content.Context;
import android.nfc.Tag;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.service.SEInteractionService;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.tsmclient.model.mitsm.AsyncMiTSMClient;
import com.miui.tsmclient.model.mitsm.MiTSMCardOperation;
import com.miui.dalmedor.pay.OrderInfo;

public class PayableCardOperation<C extends PayableCardInfo> extends MiTSMCardOperation<PayableCardClient, C> implements IPayableCardOperation<C> {

    public PayableCardOperation(String cardType) {
        // The async branch adds an AsyncMiTSMClient layer before the payable wrapper; every other
        // operation type gets the plain PayableCardClient.
        if (CardConfigManager.getInstance().getOperationType(cardType) == CardConfigManager.CardConfig.OperationType.ASYNC) {
            AsyncMiTSMClient asyncMiDalmeDor = new AsyncMiTSMClient(mMiTSMCardClient);
            mMiTSMCardClient = new AsyncPayableCardClient(asyncMiDalmeDor);
        } else {
            mMiTSMCardClient = new PayableCardClient(mMiTSMCardClient);
        }
    }

    @Override
    public ServiceResult recharge(Context context, C cardInfo, OrderInfo orderInfo, Tag tag,
                                 Bundle args) {
        // If the transaction cannot start, this returns code 9 at once and skips the
        // endSETransaction call below.
        if (!SEInteractionService.rechargeTransaction(cardInfo)) {
            return new ServiceResult(9);
        }
        // A null args is replaced so the city id can still be passed on; a caller's own Bundle is
        // changed in place.
        if (args == null) {
            args = new Bundle();
        }
        if (orderInfo != null && !TextUtils.isEmpty(orderInfo.mCityId)) {
            args.putString("extra_city_id", orderInfo.mCityId);
        }

        ServiceResult baseResponse = ((PayableCardClient) mMiTSMCardClient).recharge(context, cardInfo,
                orderInfo, tag, args);

        // Only code 0 removes the order, so failed recharges stay in mUnfinishOrderInfos.
        if (baseResponse.code == 0) {
            cardInfo.mUnfinishOrderInfos.remove(orderInfo);
        }
        SEInteractionService.endSETransaction();
        return baseResponse;
    }

    @Override
    public ServiceResult updateCardInfo(Context context, C cardInfo) {
        return super.updateCardInfo(context,cardInfo);
    }

}
