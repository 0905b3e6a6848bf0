/*
 * Base model for card data backed by a DalmeDorServiceManager that is created in init and released
 * in onDestroy, so the store is usable only between those calls. Card lists come from the store
 * and are bucketed by CardGroupType, while card updates go through CardInfoManager instead.
 * Subclasses such as BankCardModel call cardStore directly for payment work.
 */
package com.miui.dalmedor.model;

import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.model.ServiceResult;
import android.os.Bundle;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardModel extends ModelBase {
    protected DalmeDorServiceManager cardStore;

    @Override
    protected void init() {
        super.init();
        cardStore = new DalmeDorServiceManager(getContext());
    }

    @Override
    public void onDestroy() {
        // The null check covers onDestroy being called when init never ran.
        if (cardStore != null) {
            cardStore.release();
        }
        super.onDestroy();
    }

    /**
     * Returns the element of cards equal to cardToFind, or cardToFind itself when the list is null
     * or holds no match; only a null cardToFind gives null.
     */
    protected CardInfo findMatchingCard(List<CardInfo> cards, CardInfo cardToFind) {
        if (cardToFind == null) {
            return null;
        }
        if (cards != null) {
            for (CardInfo card : cards) {
                if (card.equals(cardToFind)) {
                    return card;
                }
            }
        }
        return cardToFind;
    }

    public List<CardInfo> getCards(boolean needSync) {
        List<CardInfo> cards = cardStore.getCardList(needSync);
        // A null list from the store becomes an immutable empty list, so callers can iterate the
        // result but cannot add to it.
        return cards == null ? Collections.emptyList() : cards;
    }

    public List<CardInfo> getCardsInGroup(CardInfo cardToFind) {
        // Looks the card up through cardStore.updateCards and unpacks the returned list; a failed
        // result yields an empty list.
        return extractCards(findCard(cardToFind));
    }

    protected Map<CardGroupType, List<CardInfo>> groupByType(List<CardInfo> cards) {
        // Every group type gets its own empty list first, so get with any CardGroupType value
        // never returns null, even for null or empty input.
        Map<CardGroupType, List<CardInfo>> cardGroups = new HashMap<CardGroupType, List<CardInfo>>();
        for (CardGroupType type : CardGroupType.values()) {
            cardGroups.put(type, new ArrayList<CardInfo>());
        }
        if (cards == null) {
            return cardGroups;
        }
        for (CardInfo card : cards) {
            for (CardGroupType type : CardGroupType.values()) {
                // A card joins the first type whose id equals its mCardGroupId; cards matching no
                // type are left out of every group.
                if (type.getId() == card.mCardGroupId) {
                    cardGroups.get(type).add(card);
                    break;
                }
            }
        }
        return cardGroups;
    }

    protected Map<CardGroupType, List<CardInfo>> groupCardsByType(boolean needSync) {
        return groupByType(getCards(needSync));
    }

    public ServiceResult updateCard(CardInfo cardInfo) {
        return updateCardWithBundle(cardInfo, null);
    }

    public ServiceResult updateCardWithBundle(CardInfo cardInfo, Bundle args) {
        if (cardInfo == null) {
            // A null card is rejected with code 1 without contacting CardInfoManager.
            return new ServiceResult(1);
        }

        return CardInfoManager.getInstance(getContext()).updateCards(cardInfo, args);
    }

    public ServiceResult findCard(CardInfo cardToFind) {
        return cardStore.updateCards(cardToFind);
    }

    private List<CardInfo> extractCards(ServiceResult result) {
        List<CardInfo> cardList = new ArrayList<>();
        // Only the first data element is read, and only when it is a List; each of its entries is
        // cast to CardInfo.
        if (result.isSuccess() && result.data[0] instanceof List) {
            List list = (List) result.data[0];
            for (int i = 0; i < list.size(); i++) {
                cardList.add((CardInfo) list.get(i));
            }
        }
        return cardList;
    }

}
