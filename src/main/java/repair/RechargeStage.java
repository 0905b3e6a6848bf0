/*
 * Repair stage that retries recharge orders left unfinished on issued transit cards. shouldRun
 * gathers the issued transit cards, asks the server for each card's recharge orders and fetches
 * the details of the first order. It keeps the pairs whose details allow a retry, and the stage
 * runs only if any remain. run attaches each card's unfinished order and then either requests a
 * recharge intent for issue or withdraw orders or recharges directly, folding failures into the
 * stage result.
 */
package repair;

import android.content.Context;
import android.util.Pair;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RechargeOrderInfo;
import com.miui.dalmedor.entity.RechargeOrderResponseInfo;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.CardListModel;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.List;

import callback.LoggingObserver;
import card.api.CardService;
import network.RequestManager;
import tsm.request.RechargeOrderListRequest;
import rx.Observable;
import rx.functions.Func1;

public class RechargeStage extends RepairStage {
    /**
     * Issued transit cards, appended in shouldRun and read by queryUnfinishedCharges.
     */
    private List<CardInfo> transCards;
    private CardListModel cardManager;
    private CardService rechargeQuery;
    /**
     * Pairs of card and order details that passed the retry filter; read by repairRecharge.
     */
    private List<Pair<CardInfo, OrderDetailInfo>> unfinishedCharges;
    /**
     * Set once any retryable order is found; shouldRun returns it.
     */
    private boolean hasUnfinished;


    public RechargeStage(Context context) {
        super(context);
        stageName = unfinishedOrderRechargeStage;
        transCards = new ArrayList<>();
        unfinishedCharges = new ArrayList<>();
        rechargeQuery = new CardService();
    }

    private void queryUnfinishedCharges() {
        // No scheduler is set and each request blocks on get(), so the chain runs synchronously
        // and unfinishedCharges is complete before the emptiness check below.
        Observable.from(transCards).map(new Func1<CardInfo, Pair<CardInfo, OrderDetailInfo>>() {
            @Override
            public Pair<CardInfo, OrderDetailInfo> call(CardInfo cardInfo) {
                Pair<CardInfo, OrderDetailInfo> pair = null;
                RechargeOrderListRequest rechargeOrderListRequest = new RechargeOrderListRequest(cardInfo, null);
                try {
                    RechargeOrderResponseInfo rechargeOrderResponseInfo = RequestManager.getInstance(context)
                            .submit(rechargeOrderListRequest).get();
                    List<RechargeOrderInfo> infoList = rechargeOrderResponseInfo.getRechargeOrderInfoList();
                    if (infoList != null && !infoList.isEmpty()) {
                        // Only the first listed order of each card is examined.
                        OrderDetailInfo detailInfo = rechargeQuery.queryOrderDetail(context, cardInfo, infoList.get(0).getOrderId());
                        return new Pair<>(cardInfo, detailInfo);
                    }
                } catch (Exception e) {
                    // A failed lookup for one card is logged and yields null, which the filter
                    // drops, so the other cards are still checked.
                    Logger.info("check unfinished charge failed : card : " + cardInfo.mAid);
                }
                return pair;
            }
        }).filter(new Func1<Pair<CardInfo, OrderDetailInfo>, Boolean>() {
            @Override
            public Boolean call(Pair<CardInfo, OrderDetailInfo> pair) {
                // Keeps a card only when its lookup produced details and those details allow a
                // retry.
                return pair != null && pair.second != null && pair.second.canRetry();
            }
        }).toList().subscribe(new LoggingObserver<List<Pair<CardInfo, OrderDetailInfo>>>() {
            @Override
            public void onNext(List<Pair<CardInfo, OrderDetailInfo>> pairs) {
                unfinishedCharges.addAll(pairs);
            }
        });
        if (!unfinishedCharges.isEmpty()) {
            hasUnfinished = true;
        }
        Logger.info("RechargeAutoRepairStage unfinished charge order size :" + unfinishedCharges.size());
    }

    private void repairRecharge() {
        Logger.info("RechargeAutoRepairStage start repair");
        List<Pair<CardInfo, OrderDetailInfo>> cards = unfinishedCharges;
        if (cards == null || cards.isEmpty()) {
            return;
        }
        if (cardManager == null) {
            cardManager = CardListModel.create(context);
        }
        Observable.from(cards).map(new Func1<Pair<CardInfo, OrderDetailInfo>, Pair<CardInfo, ServiceResult>>() {
            @Override
            public Pair<CardInfo, ServiceResult> call(Pair<CardInfo, OrderDetailInfo> pair) {
                // Cast to the payable type so the unfinished order from the details can be
                // attached before the retry.
                PayableCardInfo cardInfo = (PayableCardInfo) pair.first;
                OrderDetailInfo detailInfo = pair.second;
                cardInfo.updateOrderInfo(detailInfo.getUnfinishedOrder());
                // Issue or withdraw orders are retried through the recharge intent (an issue). All others
                // are recharged.
                if (detailInfo.isIssueOrWithdrawOrder()) {
                    return new Pair<>(cardInfo, cardManager.getRechargeIntent(cardInfo, null));
                } else {
                    return new Pair<>(cardInfo, CardInfoManager.getInstance(context).recharge(cardInfo));
                }
            }
        }).toList().subscribe(new LoggingObserver<List<Pair<CardInfo, ServiceResult>>>() {
            @Override
            public void onNext(List<Pair<CardInfo, ServiceResult>> pairs) {
                recordRechargeResults(pairs);
            }
        });
    }

    private void recordRechargeResults(List<Pair<CardInfo, ServiceResult>> pairs) {
        for (Pair<CardInfo, ServiceResult> pair : pairs) {
            CardInfo card = pair.first;
            ServiceResult result = pair.second;
            // Successes leave no trace. Each failure sets success to false and appends
            // name:message; to the error text.
            if (!result.isSuccess()) {
                success = false;
                errorMsgBuilder.append(card.mCardName).append(":").append(result.message).append(";");
            }
        }
    }

    @Override
    public boolean shouldRun() {
        // Cards are appended on every call and the query below reads them, so shouldRun must come
        // before run.
        transCards.addAll(CardInfoManager.getInstance(context).getIssuedTransCards(null));
        queryUnfinishedCharges();
        return hasUnfinished;
    }

    @Override
    public RepairStageInfo run() {
        repairRecharge();
        return buildInfo();
    }
}
