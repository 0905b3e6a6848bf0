/*
 * Base card model whose lifecycle holds the service manager: onInit creates it from the context
 * and onRelease releases it before the parent does, so card calls need to run between the two.
 * Card lists come from the manager's cache or from an update call, and parseList groups them by
 * CardGroupType.
 */
package com.miui.tsmclient.model;

import mvp.BaseModel;

import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseCardModel extends BaseModel {
    protected DalmeDorServiceManager mDalmeDorServiceManager;

    @Override
    protected void onInit() {
        super.onInit();
        mDalmeDorServiceManager = new DalmeDorServiceManager(getContext());
    }

    @Override
    public void onRelease() {
        if (mDalmeDorServiceManager != null) {
            mDalmeDorServiceManager.release();
        }

        super.onRelease();
    }

    public List<CardInfo> getCardsFromCache(boolean includeTransitCard) {
        List<CardInfo> cardList = mDalmeDorServiceManager.getCardList(includeTransitCard);
        // A null list from the cache becomes an immutable empty list, so callers can iterate over
        // it but must copy it before adding.
        return cardList == null ? Collections.<CardInfo>emptyList() : cardList;
    }

    public ServiceResult updateCards(CardInfo cardInfo) {
        return mDalmeDorServiceManager.updateCards(cardInfo);
    }

    public List<CardInfo> getUpdatedCards(CardInfo cardInfo) {
        return getListFrom(updateCards(cardInfo));
    }

    public ServiceResult updateCard(CardInfo cardInfo) {
        if (cardInfo == null) {
            // A null card returns early with result code 1 instead of reaching the service
            // manager.
            return new ServiceResult(1);
        }

        return updateCards(cardInfo);
    }

    protected Map<CardGroupType, List<CardInfo>> parseList(boolean includeTransitCard) {
        return parseList(getCardsFromCache(includeTransitCard));
    }

    protected Map<CardGroupType, List<CardInfo>> parseList(List<CardInfo> cardList) {
        Map<CardGroupType, List<CardInfo>> map =
                new HashMap<CardGroupType, List<CardInfo>>();
        // Every group gets an empty list first, so a lookup by any CardGroupType value never
        // returns null, even when no card matches.
        for (CardGroupType item : CardGroupType.values()) {
            map.put(item, new ArrayList<CardInfo>());
        }

        if (cardList == null) {
            return map;
        }

        for (CardInfo cardInfo : cardList) {
            for (CardGroupType item : CardGroupType.values()) {
                // Each card goes into the first group whose id equals its mCardGroupId; a card
                // whose id matches no group is dropped.
                if (item.getId() == cardInfo.mCardGroupId) {
                    map.get(item).add(cardInfo);
                    break;
                }
            }
        }
        return map;
    }

    protected CardInfo findCard(List<CardInfo> cardList, CardInfo serverCard) {
        if (serverCard == null) {
            return null;
        }

        // Falls back to the server card itself when the list is null or holds no equal card.
        CardInfo localCard = serverCard;
        if (cardList != null) {
            for (CardInfo item : cardList) {
                if (item.equals(serverCard)) {
                    localCard = item;
                    break;
                }
            }
        }
        return localCard;
    }

    private List<CardInfo> getListFrom(ServiceResult response) {
        List<CardInfo> resultList = new ArrayList<CardInfo>();
        // Only a successful result whose first data slot is a List is copied; anything else yields
        // an empty list.
        if (response.isSuccess()) {
            List<CardInfo> list = ((response.data[0] instanceof List) ? (List) response.data[0]
                    : null);
            if (list != null) {
                for (int index = 0; index < list.size(); ++index) {
                    resultList.add(list.get(index));
                }
            }
        }
        return resultList;
    }
}
