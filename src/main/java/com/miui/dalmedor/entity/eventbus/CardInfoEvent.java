/*
 * Wraps a single CardInfo set at construction and returned as is, null included.
 */
package com.miui.dalmedor.entity.eventbus;

import com.miui.dalmedor.entity.CardInfo;

public class CardInfoEvent {
    private CardInfo mCardInfo;

    public CardInfoEvent(CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public CardInfo getCardInfo() {
        return mCardInfo;
    }
}
