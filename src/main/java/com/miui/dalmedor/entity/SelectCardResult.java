/*
 * Holds the outcome of a card selection: an optional chosen card and the time from RF on to the
 * selection. getResult prefers the stored card and, only when none was chosen, falls back to
 * scanning the given swipe list.
 */
package com.miui.dalmedor.entity;

import androidx.annotation.NonNull;

import com.miui.tsmclient.ui.quick.CardItem;
import com.miui.tsmclient.ui.quick.SwipeCardList;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.Logger;

import java.util.Iterator;

/**
 * 选卡结果类
 */
public class SelectCardResult {

    private final CardInfo mCardInfo;
    private final long mRfOnToSelectCardMillis;

    public SelectCardResult(CardInfo cardInfo, long rfOnToSelectCardMillis) {
        mCardInfo = cardInfo;
        mRfOnToSelectCardMillis = rfOnToSelectCardMillis;
    }

    /**
     * The fallback walks the list in order and returns the first MifareCardInfo that is an M1 or
     * entrance card, skipping other card types. The result is null when no card was chosen and the
     * list is null, empty or has no match, so callers must handle null.
     */
    public CardInfo getResult(SwipeCardList swipeCardList) {
        // The log reports size 0 for a null list instead of dereferencing it.
        Logger.log(String.format("SwitchCardUI SelectCardResult.getResult stackItemList size = %s conditions = %s", swipeCardList == null ? 0 : swipeCardList.size(), this));
        if (mCardInfo != null) {
            return mCardInfo;
        }
        //如果未选择卡，则选择列表中第一张M1或门禁卡
        if(!CollectionUtils.isListEmpty(swipeCardList)){
            Iterator<CardItem> iterator = swipeCardList.iterator();
            while (iterator.hasNext()) {
                CardInfo cardInfo = iterator.next().getCardInfo();
                if(cardInfo instanceof MifareCardInfo){
                    MifareCardInfo mifareCardInfo = (MifareCardInfo) cardInfo;
                    if(mifareCardInfo.isM1Card() || mifareCardInfo.isMiEntranceCard()){
                        return cardInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 从RFON到选卡的时间
     */
    public long getRfOnToSelectCardMillis() {
        return mRfOnToSelectCardMillis;
    }

    @NonNull
    @Override
    public String toString() {
        return "SelectCardResult{" +
                "mRfOnToSelectCardMillis=" + mRfOnToSelectCardMillis +
                ", mCardInfo=" + mCardInfo +
                '}';
    }
}
