/*
 * Finds transit cards whose issue or transfer-in order was left unfinished and replays those
 * orders. isNeedRepair fetches the card list from the network, collects qualifying payable cards
 * into mCardList, and reports whether any were found. doRepair then issues or transfers in each
 * collected card through CardInfoManager and folds every failed response into the stage's error
 * text. doRepair works on the list built by isNeedRepair, so the two must be called in that order
 * on the same instance.
 */
package com.miui.tsmclient.repair.stage;

import android.content.Context;
import android.util.Pair;

import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.ActionToken;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.TransitCardModel;
import card.api.CardService;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class IssueAutoRepairStage extends AutoRepairStage {
    private TransitCardModel mTransitCardModel;
    private CardService mTSMAuthManager;
    private List<CardInfo> mCardList;

    public IssueAutoRepairStage(Context context) {
        super(context);
        mStateName = STAGE_UNFINISHED_ORDER_ISSUE;
        mCardList = new ArrayList<CardInfo>();
    }

    @Override
    public boolean isNeedRepair() {
        checkUnfinishedIssueOrder();
        return !mCardList.isEmpty();
    }

    @Override
    public RepairStageInfo doRepair() {
        processUnfinishedIssue();
        return buildStageInfo();
    }

    private void checkUnfinishedIssueOrder() {
        try {
            if (mTSMAuthManager == null) {
                mTSMAuthManager = new CardService();
            }
            if (mTransitCardModel == null) {
                mTransitCardModel = TransitCardModel.create(mContext);
            }
            // A network failure or any other exception in the loop is caught below and logged;
            // cards added before the exception stay in the list.
            List<? extends CardInfo> transitCards = mTransitCardModel.getCardsFromNetwork(null);
            for (CardInfo transitCard : transitCards) {
                if (transitCard instanceof PayableCardInfo) {
                    PayableCardInfo payableCardInfo = (PayableCardInfo) transitCard;
                    if (payableCardInfo.hasIssueOrder()) {
                        // Only the first unfinished order is inspected; the card qualifies when
                        // that order carries action tokens and the card is not yet issued.
                        if (payableCardInfo.mUnfinishOrderInfos.get(0).mActionTokens != null && !payableCardInfo.mHasIssue) {
                            mCardList.add(transitCard);
                        }
                    }
                    // A card not yet issued also qualifies through a transfer-in order when any
                    // token of the first unfinished order allows shifting in; the break stops at
                    // the first such token so this branch adds the card once.
                    if (payableCardInfo.hasTransferInOrder()) {
                        List<ActionToken> actionTokens = payableCardInfo.mUnfinishOrderInfos.get(0).mActionTokens;
                        if (actionTokens != null) {
                            for (ActionToken actionToken : actionTokens) {
                                if (!payableCardInfo.mHasIssue && actionToken.canShiftIn()) {
                                    mCardList.add(transitCard);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.d("check trans in order failed : " + e.getMessage());
        }
        LogUtils.d("IssueAutoRepairStage size：" + mCardList.size());
    }

    private void processUnfinishedIssue() {
        LogUtils.d("IssueAutoRepairStage start");
        // No scheduler is applied, so the chain runs synchronously on the calling thread and the
        // results are handled before doRepair builds the stage info.
        Observable.from(mCardList).map(new Func1<CardInfo, Pair<CardInfo, BaseResponse>>() {
                    @Override
                    public Pair<CardInfo, BaseResponse> call(final CardInfo cardInfo) {
                        // A card matching neither order type keeps this freshly constructed
                        // response, whose success state comes from BaseResponse's defaults.
                        BaseResponse response = new BaseResponse();
                        if (cardInfo.hasIssueOrder()) {
                            response = CardInfoManager.getInstance(mContext).issue(cardInfo, null);
                        } else if (cardInfo.hasTransferInOrder()){
                            response = CardInfoManager.getInstance(mContext).transferIn(cardInfo, null);
                        }
                        return new Pair<>(cardInfo, response);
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
            if (response.isSuccess()) {
                LogUtils.d("IssueAutoRepairStage issue success card:" + cardInfo.getCardType());
            } else {
                LogUtils.d("IssueAutoRepairStage issue failed:" + cardInfo.getCardType());
                mIsSuccess = false;
                // Failures accumulate as name:message; entries, so two failed cards give
                // "A:err1;B:err2;".
                mErrorMsgBuilder.append(cardInfo.mCardName).append(":").append(response.mMsg).append(";");
            }
        }
    }
}
