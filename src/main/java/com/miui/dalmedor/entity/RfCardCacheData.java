package com.miui.dalmedor.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A card offered in the swiping-card settings together with the way it is picked (1: a card the
 * user picks as default, 2: a card of the intelligent pick). It is kept as a text (used as the
 * preference key): a JSON object with the pick type and the card's JSON form.
 */
public class RfCardCacheData {
    private static final String KEY_PICK_TYPE = "pickType";
    private static final String KEY_CARD = "card";

    private final int mPickType;
    private final CardInfo mCardInfo;

    public RfCardCacheData(CardInfo cardInfo) {
        this(cardInfo, 0);
    }

    public RfCardCacheData(CardInfo cardInfo, int pickType) {
        mCardInfo = cardInfo;
        mPickType = pickType;
    }

    /** Reads a text made by buildCacheStr; any other text gives data without a card. */
    public RfCardCacheData(String cacheStr) {
        int pickType = 0;
        CardInfo cardInfo = null;
        if (cacheStr != null) {
            try {
                JSONObject json = new JSONObject(cacheStr);
                pickType = json.optInt(KEY_PICK_TYPE);
                JSONObject card = json.optJSONObject(KEY_CARD);
                if (card != null) {
                    cardInfo = CardInfoFactory.makeCardInfo(card.optString(CardInfo.KEY_CARD_TYPE, null), card);
                }
            } catch (JSONException e) {
                // not a cache text (e.g. the "none" row)
            }
        }
        mPickType = pickType;
        mCardInfo = cardInfo;
    }

    public String buildCacheStr() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_PICK_TYPE, mPickType);
            if (mCardInfo != null) {
                json.put(KEY_CARD, mCardInfo.serialize());
            }
        } catch (JSONException e) {
            // an int and an object only
        }
        return json.toString();
    }

    public CardInfo getCardInfo() {
        return mCardInfo;
    }

    public String getAid() {
        return mCardInfo == null ? null : mCardInfo.mAid;
    }

    /** The group of the stored card; null without a card or for a group id no group has. */
    public CardGroupType getCardGroupType() {
        return mCardInfo == null ? null : CardGroupType.newInstance(mCardInfo.mCardGroupId);
    }

    public int getPickType() {
        return mPickType;
    }
}
