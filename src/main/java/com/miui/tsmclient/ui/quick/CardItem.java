/*
 * Wraps one CardInfo as a list item whose card can be swapped in place, as
 * SwipeCardList.updateCardItem does.
 */
package com.miui.tsmclient.ui.quick;

import com.miui.dalmedor.entity.CardInfo;

public class CardItem {
    private CardInfo cardInfo;

    public CardItem(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public void setCardInfo(CardInfo cardInfo) {
        this.cardInfo = cardInfo;
    }
}
