package com.miui.dalmedor.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CloudTransitCardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.UncompletedBusiness;
import com.miui.dalmedor.pay.OrderInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import card.api.ApiException;
import card.api.CardService;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The card lists the card list model shows, read from the TSM card API: the card products of a
 * card group (each marked issued when the server knows it on this phone's secure element), the
 * account's transit cards kept elsewhere, the unfinished moves out and the user's orders. The
 * transit card model reads the same lists.
 */
public class CardQueryService extends ModelBase {
    private final CardService service = new CardService();

    /** The card products of the card's group (transit cards without a card). */
    public List<CardInfo> queryCards(CardInfo card) throws ApiException {
        List<CardInfo> cards = products(card == null ? CardGroupType.TRANSCARD : CardGroupType.newInstance(card.mCardGroupId), null);
        if (card != null) {
            // The card's own product first, as the callers that ask for one card take the first.
            cards.sort(java.util.Comparator.comparing(c -> !TextUtils.equals(c.mCardType, card.mCardType)));
        }
        return cards;
    }

    /** Same as queryCards. */
    public List<CardInfo> queryCardList(CardInfo card, Bundle extras) throws ApiException {
        return queryCards(card);
    }

    /** The transit card products as offered in the city with this id (the city the user chose). */
    public List<CardInfo> queryCardsByType(int cityId) throws ApiException {
        return products(CardGroupType.TRANSCARD, String.valueOf(cityId));
    }

    /** The card products of every group. */
    public List<CardInfo> queryAllCards() throws ApiException {
        return products(null, null);
    }

    /** The products of the card's group other than the card's own. */
    public List<CardInfo> queryOtherCards(CardInfo card) throws ApiException {
        List<CardInfo> cards = queryCards(card);
        if (card != null) {
            cards.removeIf(c -> TextUtils.equals(c.mCardType, card.mCardType));
        }
        return cards;
    }

    /** The products of the card's group of the card's own type. */
    public List<CardInfo> queryRelatedCards(CardInfo card) throws ApiException {
        List<CardInfo> cards = queryCards(card);
        if (card != null) {
            cards.removeIf(c -> !TextUtils.equals(c.mCardType, card.mCardType));
        }
        return cards;
    }

    /**
     * The account's transit cards that are not on this phone (on another one, or in the cloud), as
     * cloud cards; only those moved out to the cloud can be moved onto it (canTransferIn).
     */
    public List<CardInfo> queryRemoteCards() throws ApiException {
        JSONArray array = service.queryAccountTransitCards(getContext());
        List<CardInfo> cards = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null && !json.optBoolean("onThisPhone")) {
                cards.add(new CloudTransitCardInfo(json.optString(CardInfo.KEY_CARD_NAME), json));
            }
        }
        return cards;
    }

    /**
     * Sets on each payable card the business the server has not finished for it (matched by AID
     * or card name), or none.
     */
    public void queryUncompletedBusiness(List<CardInfo> cards, CardInfo card) throws ApiException {
        Map<String, UncompletedBusiness> byKey = new LinkedHashMap<>();
        for (UncompletedBusiness business : queryUncompletedBusiness(card)) {
            byKey.put(business.getAid(), business);
        }
        if (cards == null) {
            return;
        }
        for (CardInfo c : cards) {
            if (c instanceof PayableCardInfo) {
                UncompletedBusiness business = byKey.get(c.mAid);
                ((PayableCardInfo) c).setUncompletedBusiness(business != null ? business : byKey.get(c.mCardType));
            }
        }
    }

    /**
     * The businesses the server has not finished on this phone (of the card, or of every card
     * when it is null); one without an AID is known by its card name.
     */
    public List<UncompletedBusiness> queryUncompletedBusiness(CardInfo card) throws ApiException {
        JSONArray array = service.queryUncompletedBusiness(getContext(), card);
        Gson gson = new Gson();
        List<UncompletedBusiness> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            try {
                if (TextUtils.isEmpty(json.optString("aid"))) {
                    json.put("aid", json.optString(CardInfo.KEY_CARD_NAME));
                }
                list.add(gson.fromJson(json.toString(), UncompletedBusiness.class));
            } catch (JsonParseException | JSONException e) {
                // not a business record: skipped
            }
        }
        return list;
    }

    /** Up to count transit card products not on this phone yet. */
    public List<CardInfo> queryRecommendedCards(int count) throws ApiException {
        List<CardInfo> cards = queryCards(null);
        cards.removeIf(c -> c.mHasIssue);
        return cards.size() > count ? new ArrayList<>(cards.subList(0, Math.max(0, count))) : cards;
    }

    /** The user's orders by card name, newest first as the server lists them. */
    public Map<String, List<OrderInfo>> queryUserOrders() throws JSONException, ApiException {
        JSONArray array = service.queryByUserId(getContext());
        Map<String, List<OrderInfo>> orders = new LinkedHashMap<>();
        for (int i = 0; i < array.length(); i++) {
            OrderInfo order = new OrderInfo().parse(array.getJSONObject(i));
            List<OrderInfo> list = orders.get(order.mCardName);
            if (list == null) {
                list = new ArrayList<>();
                orders.put(order.mCardName, list);
            }
            list.add(order);
        }
        return orders;
    }

    /** The user's orders of the card. */
    public List<OrderInfo> queryOrders(CardInfo card) throws ApiException {
        try {
            List<OrderInfo> orders = queryUserOrders().get(card.mCardType);
            return orders == null ? new ArrayList<>() : orders;
        } catch (JSONException e) {
            throw new ApiException(16, e.getMessage());
        }
    }

    private List<CardInfo> products(CardGroupType group, String cityId) throws ApiException {
        JSONArray array = service.queryCards(getContext(), group, cityId);
        List<String> issued = issuedOnThisPhone();
        List<CardInfo> cards = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            CardInfo card = CardInfoFactory.makeCardInfo(json.optString(CardInfo.KEY_CARD_TYPE), json);
            card.mHasIssue = issued.contains(card.mCardType) || issued.contains(card.mAid);
            cards.add(card);
        }
        return cards;
    }

    // The card types and ids the server knows on this phone's secure element.
    private List<String> issuedOnThisPhone() throws ApiException {
        JSONArray array = service.getCardsJson(getContext());
        if (array == null) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) {
                ids.add(json.optString("cardId"));
                ids.add(json.optString(CardInfo.KEY_CARD_TYPE));
            }
        }
        return ids;
    }
}
