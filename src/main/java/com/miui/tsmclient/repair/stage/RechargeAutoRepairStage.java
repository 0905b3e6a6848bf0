/*
 * Finds issued transit cards whose latest recharge order can be retried and replays it.
 * isNeedRepair loads the issued cards, queries each card's recharge order list over HTTP, fetches
 * the detail of the first listed order and keeps only pairs whose detail reports canRetry.
 * doRepair updates each kept card with its unfinished order and either issues or recharges it
 * through TransitCardModel. Only failed responses touch the shared result, so a stage with nothing
 * to replay reports success.
 */
package com.miui.tsmclient.repair.stage;

import android.content.Context;
import android.util.Pair;

import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RechargeOrderInfo;
import com.miui.dalmedor.entity.RechargeOrderResponseInfo;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.TransitCardModel;
import card.api.CardService;
import tsm.request.RechargeOrderListRequest;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class RechargeAutoRepairStage extends AutoRepairStage {

    private TransitCardModel mTransitCardModel;

    private CardService mTSMAuthManager;

    private List<CardInfo> mCardInfos;

    private List<Pair<CardInfo, OrderDetailInfo>> mUnfinishedRechargeOrderList;

    /**
     * Set true once a retryable order is found and never set back to false.
     */
    private boolean isNeedRepair;

    public RechargeAutoRepairStage(Context context) {
        super(context);
        mStateName = STAGE_UNFINISHED_ORDER_RECHARGE;
        mCardInfos = new ArrayList<>();
        mUnfinishedRechargeOrderList = new ArrayList<>();
        mTSMAuthManager = new CardService();
    }

    @Override
    public boolean isNeedRepair() {
        mCardInfos.addAll(CardInfoManager.getInstance(mContext).getIssuedTransCards(null));
        checkRechargeOrder();
        return isNeedRepair;
    }

    @Override
    public RepairStageInfo doRepair() {
        processUnfinishedRecharge();
        return buildStageInfo();
    }

    private void checkRechargeOrder() {
        // No scheduler is applied, so the chain completes on the calling thread and the list is
        // filled before the emptiness check below.
        Observable.from(mCardInfos)
                .map(new Func1<CardInfo, Pair<CardInfo, OrderDetailInfo>>() {
                    @Override
                    public Pair<CardInfo, OrderDetailInfo> call(final CardInfo cardInfo) {
                        RechargeOrderListRequest request = new RechargeOrderListRequest(cardInfo, null);
                        try {
                            // Any exception here, including one from the network call or from a
                            // null result, is caught and logged with the card's AID, and the card
                            // then yields null.
                            RechargeOrderResponseInfo orderResponseInfo = HttpClient.getInstance(mContext).execute(request).getResult();
                            List<RechargeOrderInfo> infoList = orderResponseInfo.getRechargeOrderInfoList();
                            if (infoList != null && !infoList.isEmpty()) {
                                // Only the first order in the returned list is checked; an empty
                                // or missing list also yields null.
                                String orderId = infoList.get(0).getOrderId();
                                OrderDetailInfo orderDetailInfo = mTSMAuthManager.getOrderDetailById(mContext, cardInfo, orderId);
                                return new Pair<>(cardInfo, orderDetailInfo);
                            }
                        } catch (Exception e) {
                            LogUtils.d("check unfinished charge failed : card : " + cardInfo.mAid);
                        }
                        return null;
                    }
                })
                .filter(new Func1<Pair<CardInfo, OrderDetailInfo>, Boolean>() {
                    @Override
                    public Boolean call(Pair<CardInfo, OrderDetailInfo> cardInfoOrderDetailInfoPair) {
                        // Drops the nulls produced above and pairs without a detail, then keeps
                        // only orders whose detail says canRetry.
                        if (cardInfoOrderDetailInfoPair != null && cardInfoOrderDetailInfoPair.second != null) {
                            return cardInfoOrderDetailInfoPair.second.canRetry();
                        }
                        return false;
                    }
                })
                .toList()
                .subscribe(new SimpleSubscriber<List<Pair<CardInfo, OrderDetailInfo>>>() {
                    @Override
                    public void onNext(List<Pair<CardInfo, OrderDetailInfo>> pairs) {
                        mUnfinishedRechargeOrderList.addAll(pairs);
                    }
                });
        if (!mUnfinishedRechargeOrderList.isEmpty()) {
            isNeedRepair = true;
        }
        LogUtils.d("RechargeAutoRepairStage unfinished charge order size :" + mUnfinishedRechargeOrderList.size());
    }

    private void processUnfinishedRecharge() {
        LogUtils.d("RechargeAutoRepairStage start repair");
        // With nothing to replay, whether because isNeedRepair was not called or because it found
        // nothing, the method returns early and the stage stays successful.
        if (mUnfinishedRechargeOrderList == null || mUnfinishedRechargeOrderList.isEmpty()) {
            return;
        }
        if (mTransitCardModel == null) {
            // The model is created lazily, only when there is something to replay.
            mTransitCardModel = TransitCardModel.create(mContext);
        }
        // Each pair is replayed in list order, one at a time, and the responses are collected into
        // one list before being checked.
        Observable.from(mUnfinishedRechargeOrderList)
                .map(new Func1<Pair<CardInfo, OrderDetailInfo>, Pair<CardInfo, BaseResponse>>() {
                    @Override
                    public Pair<CardInfo, BaseResponse> call(final Pair<CardInfo, OrderDetailInfo> cardInfoOrderDetailInfoPair) {
                        PayableCardInfo cardInfo = (PayableCardInfo) cardInfoOrderDetailInfoPair.first;
                        OrderDetailInfo orderDetailInfo = cardInfoOrderDetailInfoPair.second;
                        // The card is given the unfinished order from the detail first, so it
                        // carries that order into the issue or recharge call below.
                        cardInfo.updateOrderInfo(orderDetailInfo.getUnfinishedOrder());
                        // Issue and withdraw orders are replayed as an issue; every other
                        // retryable order is replayed as a recharge.
                        if (orderDetailInfo.isIssueOrWithdrawOrder()) {
                            BaseResponse response = mTransitCardModel.issue(cardInfo, null);
                            return new Pair<CardInfo, BaseResponse>(cardInfo, response);
                        } else {
                            BaseResponse response = mTransitCardModel.recharge(cardInfo);
                            return new Pair<CardInfo, BaseResponse>(cardInfo, response);
                        }
                    }
                })
                .toList()
                .subscribe(new SimpleSubscriber<List<Pair<CardInfo, BaseResponse>>>() {
                    @Override
                    public void onNext(List<Pair<CardInfo, BaseResponse>> pairs) {
                        processUnfinishedResponse(pairs);
                    }
                });
    }

    private void processUnfinishedResponse(List<Pair<CardInfo, BaseResponse>> responseInfos) {
        for (Pair<CardInfo, BaseResponse> pair : responseInfos) {
            CardInfo cardInfo = pair.first;
            BaseResponse response = pair.second;
            // Successful replays are not logged here; each failure adds name:message; to the error
            // text, so one failure gives "A:err;".
            if (!response.isSuccess()) {
                mIsSuccess = false;
                mErrorMsgBuilder.append(cardInfo.mCardName).append(":").append(response.mMsg).append(";");
            }
        }
    }
}
