/*
 * Gathers transit card lists and user orders through a CardQueryService, and hands issue, recharge
 * and update operations to a SeCardManager or the inherited card store. Both helpers are created
 * in attach, after the base attach, so every method here needs attach to have run, as create does.
 * getUncompletedCards is the main path: it reads the transit group, has the service check for
 * unfinished business, attaches the user's orders to issued payable cards, caches and filters the
 * list, then sorts it newest first. When the business lookup fails, it falls back to the issued
 * cards only.
 */
package com.miui.dalmedor.model;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.ActionToken;
import com.miui.dalmedor.entity.CardConfigManager;
import com.miui.dalmedor.entity.CardGroupType;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.UncompletedBusiness;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclient.model.ServiceResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import card.api.ApiException;
import base.ResultListener;
import org.json.JSONException;

public class CardListModel extends CardModel {

    /**
     * Created in attach, and attached with the same context and listener as this model.
     */
    private CardQueryService cardQueryService;

    private SeCardManager transactionLauncher;

    public static CardListModel create(Context context) {
        CardListModel model = new CardListModel();
        model.attach(context, null);
        return model;
    }

    // Hidden cards are dropped unless they still have a transfer-in order.
    private void removeHidden(List<CardInfo> cards) {
        // Removes through the iterator so the list can be changed while it is being walked.
        Iterator<CardInfo> iterator = cards.iterator();
        while(iterator.hasNext()){
            CardInfo card = iterator.next();
            if(!card.hasTransferInOrder() && card.isHide()){
                iterator.remove();
            }
        }
    }

    public List<CardInfo> queryCards(CardInfo card) throws ApiException {
        return cardQueryService.queryCards(card);
    }

    public List<CardInfo> queryOtherCards(CardInfo cardInfo) throws ApiException {
        return cardQueryService.queryOtherCards(cardInfo);
    }

    public List<CardInfo> queryAllCards() throws ApiException {
        return cardQueryService.queryAllCards();
    }

    public List<CardInfo> queryRelatedCards(CardInfo cardInfo) throws ApiException {
        return cardQueryService.queryRelatedCards(cardInfo);
    }

    /**
     * Keeps only cards whose mHasIssue flag is set, taken from the transit group chosen by in. The
     * result is a new list, so the group itself is left unchanged.
     */
    public List<CardInfo> filterIssued(boolean in){
        List<CardInfo> cards = getTransCards(in);
        List<CardInfo> ret = new ArrayList<CardInfo>();
        for(CardInfo info : cards){
            if(info.mHasIssue){
                ret.add(info);
            }
        }
        return ret;
    }

    public List<CardInfo> queryRemoteCards() throws ApiException {
        return cardQueryService.queryRemoteCards();
    }

    public List<CardInfo> queryCardsByType(int simType) throws ApiException {
        return cardQueryService.queryCardsByType(simType);
    }

    public CardInfo findCard(CardInfo info, boolean in) {
        return findMatchingCard(getTransCards(in), info);
    }

    /**
     * Returns the transit entry of the grouped card map; the unchecked cast assumes that entry
     * holds a list of CardInfo.
     */
    public List<CardInfo> getTransCards(boolean in) {
        CardConfigManager.getInstance().getSupportedTransCardMap();
        Map<?, ?> cardInfoMap = groupCardsByType(in);
        return (List<CardInfo>) cardInfoMap.get(CardGroupType.TRANSCARD);
    }



    public ServiceResult getRechargeIntent(CardInfo info, Bundle extras) {
        // Takes an empty Bundle when extras is null; otherwise the caller's bundle is filled in
        // place.
        if (extras == null) {
            extras = new Bundle();
        }
        // pass on the token of the first unfinished order that has one
        if (info instanceof PayableCardInfo) {
            // For a payable card whose first unfinished order has no token and whose second does,
            // the second order's token becomes authentication_code and the loop stops there.
            for (OrderInfo orderInfo : ((PayableCardInfo)info).mUnfinishOrderInfos) {
                ActionToken actionToken = orderInfo.getIssueOrWithdrawOrderToken();
                if (actionToken != null) {
                    extras.putString("authentication_code", actionToken.mToken);
                    break;
                }
            }
        }
        // A do_recharge value set by the caller wins; otherwise it follows whether the card has a
        // recharge order.
        if (!extras.containsKey("do_recharge")) {
            extras.putBoolean("do_recharge", info.hasRechargeOrder());
        }
        return this.transactionLauncher.issueCard(info, extras, null);
    }

    public ServiceResult loadCard(CardInfo cardInfo) {
        return cardStore.processCard(cardInfo);
    }

    public Map<String, List<OrderInfo>> queryUserOrders() throws JSONException, ApiException {
        return cardQueryService.queryUserOrders();
    }

    public ServiceResult recharge(CardInfo cardInfo) {
        return cardStore.rechargeCard(cardInfo);
    }

    public ServiceResult updateCard(CardInfo cardInfo) {
        return cardStore.updateCards(cardInfo);
    }

    @Override
    public void attach(Context context, ResultListener listener) {
        // The base attach runs first and calls init, so the launcher and query service do not yet
        // exist while init runs.
        super.attach(context, listener);
        this.transactionLauncher = new SeCardManager(context);
        this.cardQueryService = new CardQueryService();
        this.cardQueryService.attach(context, listener);
    }

    public List<OrderInfo> getOrders(CardInfo cardInfo) throws ApiException {
        return cardQueryService.queryOrders(cardInfo);
    }

    public List<CardInfo> getCardList(CardInfo cardInfo) throws ApiException {
        return cardQueryService.queryCardList(cardInfo, null);
    }


    public List<CardInfo> getUncompletedCards(boolean in) {
        List<CardInfo> allCards = getTransCards(in);
        try {
            // The service receives the list itself and its return value is ignored. If it throws,
            // the method returns only the issued cards.
            cardQueryService.queryUncompletedBusiness(allCards, null);
        } catch (ApiException e) {
            Logger.log("queryUncompletedBusinessTransCards failed! :" + e.mErrorMsg);
            return filterIssued(in);
        }

        // Stays null when the order query fails; in that case each card keeps its existing
        // unfinished orders.
        Map<String, List<OrderInfo>> cardsOrders = null;
        try {
            cardsOrders = queryUserOrders();
        } catch (JSONException e) {
            Logger.logException("queryByUserId json parse failed: ", e);
        } catch (ApiException e) {
            Logger.logException("queryByUserId failed. errorCode: " + e.mErrorCode + ", msg: " + e.mErrorMsg, e);
        }

        // The cache receives the full list before hidden cards are removed.
        CardInfoManager.getInstance(getContext()).put(allCards);
        removeHidden(allCards);
        List<CardInfo> uncompletedCards = new ArrayList<CardInfo>();

        for (CardInfo allCard : allCards) {
            if (!(allCard instanceof PayableCardInfo)) {
                continue;
            }
            PayableCardInfo payableCardInfo = (PayableCardInfo) allCard;
            // Orders replace a card's unfinished orders only when the map is non-empty. An issued
            // card whose type has no entry ends up with an empty order list.
            if (allCard.mHasIssue && cardsOrders != null && !cardsOrders.isEmpty()) {
                payableCardInfo.mUnfinishOrderInfos.clear();
                if (cardsOrders.get(payableCardInfo.mCardType) != null) {
                    payableCardInfo.mUnfinishOrderInfos.addAll(cardsOrders.get(payableCardInfo.mCardType));
                }
            }
            // Non-payable cards were skipped above, so the casts in the comparator below always
            // succeed.
            if ((allCard.mHasIssue || payableCardInfo.isHasUncompletedBusiness())) {
                uncompletedCards.add(payableCardInfo);
            }
        }

        //sort by update time
        Collections.sort(uncompletedCards, new Comparator<CardInfo>() {
            @Override
            public int compare(CardInfo lhs, CardInfo rhs) {
                PayableCardInfo lcard = (PayableCardInfo) lhs;
                PayableCardInfo rcard = (PayableCardInfo) rhs;
                UncompletedBusiness lbusiness = lcard.getUncompletedBusiness();
                UncompletedBusiness rbusiness = rcard.getUncompletedBusiness();
                // A card without uncompleted business counts as time 0 and so sorts last.
                long ltime = lbusiness == null ? 0 : lbusiness.getUpdateTime();
                long rtime = rbusiness == null ? 0 : rbusiness.getUpdateTime();
                // Compares signs instead of casting the long difference to int. With update times
                // 5 on the left and 9 on the right, diff is 4, the method returns 1, and the newer
                // card comes first.
                long diff = rtime - ltime;
                return diff > 0 ? 1 : (diff < 0 ? -1 : 0);
            }
        });

        return uncompletedCards;
    }
}
