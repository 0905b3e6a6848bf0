/*
 * Wraps one card's info so a list entry keeps its place while its card data is replaced.
 */
package com.miui.tsmclient.ui.quick;

import com.miui.dalmedor.entity.CardInfo;

public class StackItem {
    private CardInfo mCardInfo;

    public StackItem(CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public CardInfo getCardInfo() {
        return mCardInfo;
    }

    public void updateCardInfo(CardInfo mCardInfo) {
        this.mCardInfo = mCardInfo;
    }
}
