/*
 * Keeps the caller's list by reference, so later changes to that list show through getCardInfos.
 */
package com.miui.dalmedor.entity.eventbus;

import com.miui.dalmedor.entity.CardInfo;

import java.util.List;

public class CardInfosEvent {
    private List<CardInfo> cardInfos;

    public CardInfosEvent(List<CardInfo> cardInfos){
        this.cardInfos = cardInfos;
    }

    public List<CardInfo> getCardInfos(){
        return cardInfos;
    }
}
