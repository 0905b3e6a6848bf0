/*
 * Serves as the one entry point for transit cards: cached card lists, network queries and card
 * operations. Cached lists come from parseList, keyed by card group. Queries go to a
 * CardQueryService attached in init, and issuing goes through an SEInteractionServiceManager.
 * getCardsMergeUncompletedBusiness joins cache and network: it attaches each payable card's
 * pending business, writes the merged list back to CardInfoManager, and returns the issued or
 * pending cards, most recent business first.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.CardQueryService;
import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.common.mvp.OnModelChangedListener;
import com.miui.dalmedor.entity.ActionToken;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.UncompletedBusiness;
import card.api.ApiException;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class TransitCardModel extends BaseCardModel {
    /**
     * Built in init, which create calls, so instances made another way must call init before use.
     */
    private SEInteractionServiceManager mSEInteractionServiceManager;
    private CardQueryService mBaseTransitCardModel;

    public static TransitCardModel create(Context context) {
        TransitCardModel model = new TransitCardModel();
        model.init(context, null);
        return model;
    }

    @Override
    public void init(Context context, OnModelChangedListener listener) {
        super.init(context, listener);
        mSEInteractionServiceManager = new SEInteractionServiceManager(context);
        mBaseTransitCardModel = new CardQueryService();
        mBaseTransitCardModel.attach(context, null);
    }

    public List<CardInfo> getTransCardsFromCache(boolean includeHiddenCards) {
        CardConfigManager.getInstance().getSupportedTransCardMap();
        // Takes only the TRANSCARD group of the parsed cache; includeHiddenCards goes through to
        // parseList.
        return parseList(includeHiddenCards).get(CardGroupType.TRANSCARD);
    }

    public List<CardInfo> getIssueTransCardsFromCache(boolean includeHiddenCards) {
        // Keeps only issued cards, in cache order.
        List<CardInfo> allCards = getTransCardsFromCache(includeHiddenCards);
        List<CardInfo> transCards = new ArrayList<>();
        for (CardInfo card : allCards) {
            if (card.mHasIssue) {
                transCards.add(card);
            }
        }
        return transCards;
    }

    public List<CardInfo> getCardsMergeUncompletedBusiness(boolean includeHiddenCards) {
        List<CardInfo> transCards = getTransCardsFromCache(includeHiddenCards);
        List<UncompletedBusiness> uncompletedCards;
        try {
            // The cast gives the null argument the CardInfo parameter type.
            uncompletedCards = mBaseTransitCardModel.queryUncompletedBusiness((CardInfo) null);
        } catch (ApiException e) {
            LogUtils.e("queryUncompletedBusinessTransCards failed! :" + e.mErrorMsg);
            // On failure, falls back to issued cached cards only: nothing is merged or sorted, so
            // pending business is not shown.
            return getIssueTransCardsFromCache(includeHiddenCards);
        }
        if (uncompletedCards == null) {
            // A null result counts as no pending business, so the loop and the count log still
            // run.
            uncompletedCards = Collections.emptyList();
        }
        LogUtils.d("uncompletedCards count: " + uncompletedCards.size());

        // merge uncompleted cards to trans cards
        for (CardInfo card : transCards) {
            // Only payable cards take business; the first entry whose AID matches wins, and no
            // match sets null, clearing any value from an earlier merge.
            if (card instanceof PayableCardInfo) {
                PayableCardInfo payCard = (PayableCardInfo) card;
                UncompletedBusiness temp = null;
                for (UncompletedBusiness u : uncompletedCards) {
                    if (payCard.isAid(u.getAid())) {
                        temp = u;
                        break;
                    }
                }
                payCard.setUncompletedBusiness(temp);
            }
        }

        // cache the merged cards, then keep the issued ones and those with uncompleted business
        CardInfoManager.getInstance(getContext()).put(transCards);
        List<CardInfo> issuedAndUncompletedCards = new ArrayList<>();
        for (CardInfo c : transCards) {
            if (c instanceof PayableCardInfo) {
                PayableCardInfo temp = (PayableCardInfo) c;
                if (temp.mHasIssue || temp.isHasUncompletedBusiness()) {
                    issuedAndUncompletedCards.add(temp);
                }
            }
        }
        // Sorts by business update time, newest first; a card with no business counts as time 0
        // and goes last. Example: times 500 and 900 give diff 400, so the 900 card comes first.
        // Returning only the sign avoids an int cast of a long difference. The sort is stable, so
        // ties keep cache order.
        Collections.sort(issuedAndUncompletedCards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo o1, CardInfo o2) {
                PayableCardInfo payCard1 = (PayableCardInfo) o1;
                PayableCardInfo payCard2 = (PayableCardInfo) o2;
                UncompletedBusiness u1 = payCard1.getUncompletedBusiness();
                UncompletedBusiness u2 = payCard2.getUncompletedBusiness();
                long t1 = u1 == null ? 0 : u1.getUpdateTime();
                long t2 = u2 == null ? 0 : u2.getUpdateTime();
                long diff = t2 - t1;
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });
        return issuedAndUncompletedCards;
    }

    public CardInfo getTransCardFromCache(CardInfo card, boolean includeHiddenCards) {
        return findCard(getTransCardsFromCache(includeHiddenCards), card);
    }

    public ServiceResult processCard(CardInfo card) {
        return mDalmeDorServiceManager.processCard(card);
    }

    public List<OrderInfo> getCardOrderList(CardInfo card) throws ApiException {
        return mBaseTransitCardModel.queryOrders(card);
    }

    public List<CardInfo> getCardsFromNetwork(CardInfo card) throws ApiException {
        return mBaseTransitCardModel.queryCards(card);
    }

    public List<CardInfo> getCloudCardsFromNetwork() throws ApiException {
        return mBaseTransitCardModel.queryRemoteCards();
    }

    public List<CardInfo> getRecommendCardFromNetwork(int count) throws ApiException {
        return mBaseTransitCardModel.queryRecommendedCards(count);
    }

    public Map<String, List<OrderInfo>> queryByUserId() throws JSONException, ApiException{
        return  mBaseTransitCardModel.queryUserOrders();
    }

    /**
     * Issues the card, using the token of the first unfinished order that has an
     * issue or withdraw token as the authentication code.
     */
    public ServiceResult issue(CardInfo card, Bundle params) {
        // A null params is replaced so the keys below can be added.
        if (params == null) {
            params = new Bundle();
        }
        // Only the first unfinished order that has a token supplies the authentication code; later
        // orders are ignored, and non-payable cards send no code.
        if (card instanceof PayableCardInfo) {
            PayableCardInfo payCard = (PayableCardInfo) card;
            for (OrderInfo orderInfo : payCard.mUnfinishOrderInfos) {
                ActionToken token = orderInfo.getIssueOrWithdrawOrderToken();
                if (token != null) {
                    params.putString("authentication_code", token.mToken);
                    break;
                }
            }
        }

        // A do_recharge value set by the caller is kept; otherwise it follows whether the card has
        // a recharge order.
        if (!params.containsKey("do_recharge")) {
            params.putBoolean("do_recharge", card.hasRechargeOrder());
        }
        return mSEInteractionServiceManager.issueCard(card, params, null);
    }

    public ServiceResult recharge(CardInfo card) {
        return mDalmeDorServiceManager.rechargeCard(card);
    }
}
