/*
 * Bank-card model that narrows refreshed cards to the requesting card's group and passes in-app
 * payment requests and their result codes straight to the inherited service manager.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.InAppTransData;

import java.util.List;
import java.util.Map;

public class BankCardModel extends BaseCardModel {
    @Override
    public List<CardInfo> getUpdatedCards(CardInfo cardInfo) {
        // Buckets the refreshed list by group id, then returns only the bucket matching the given
        // card's mCardGroupId.
        Map<CardGroupType, List<CardInfo>> map = parseList(super.getUpdatedCards(cardInfo));
        return map.get(CardGroupType.newInstance(cardInfo.mCardGroupId));
    }

    public BaseResponse requestInappPay(CardInfo cardInfo, InAppTransData transData) {
        return mDalmeDorServiceManager
                .requestInappPay(cardInfo, transData);
    }

    public BaseResponse notifyInappPayResult(int resultCode, InAppTransData transData) {
        return mDalmeDorServiceManager
                .notifyInappPayResult(resultCode, transData);
    }
}
