/*
 * Finds transit cards with an unfinished transfer-out order and completes each one with the
 * handler that matches its order type. isNeedRepair builds the card list from the network and also
 * creates the CardService and the models used later, so doRepair relies on it having run first.
 * doRepair routes TRANSFER orders to PayableCardProcessor.repair and RETURN orders to
 * BaseRechargeModel.repair. It then records each failed ServiceResult in the shared error text.
 */
package com.miui.tsmclient.repair.stage;

import android.content.Context;
import android.util.Pair;

import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.model.BaseRechargeModel;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.model.PayableCardProcessor;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.TransitCardModel;
import card.api.CardService;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class TransOutAutoRepairStage extends AutoRepairStage {
    private TransitCardModel mTransitCardModel;
    private PayableCardProcessor mTransferCardModel;
    private BaseRechargeModel mReturnCardModel;
    private CardService mTSMAuthManager;
    private List<CardInfo> mCardList;

    public TransOutAutoRepairStage(Context context) {
        super(context);
        mStateName = STAGE_UNFINISHED_ORDER_TRANS_OUT;
        mCardList = new ArrayList<>();
    }

    @Override
    public boolean isNeedRepair() {
        checkUnfinishedTransOutOrder();
        return !mCardList.isEmpty();
    }

    @Override
    public RepairStageInfo doRepair() {
        processUnfinishedIssue();
        return buildStageInfo();
    }

    private void checkUnfinishedTransOutOrder() {
        try {
            if (mTSMAuthManager == null) {
                mTSMAuthManager = new CardService();
            }
            if (mTransitCardModel == null) {
                mTransitCardModel = TransitCardModel.create(mContext);
            }
            // The return and transfer models are built here, not in the constructor, so they exist
            // only after isNeedRepair has run.
            if (mReturnCardModel == null) {
                mReturnCardModel = ModelBase.createInstance(mContext, BaseRechargeModel.class);
            }
            if (mTransferCardModel == null) {
                mTransferCardModel = ModelBase.createInstance(mContext, PayableCardProcessor.class);
            }
            // Exceptions from the network call or the loop are caught and logged; cards added
            // before the failure remain in mCardList.
            List<? extends CardInfo> transitCards = mTransitCardModel.getCardsFromNetwork(null);
            for (CardInfo transitCard : transitCards) {
                if (transitCard instanceof PayableCardInfo) {
                    PayableCardInfo payableCardInfo = (PayableCardInfo) transitCard;
                    // Any non-null transfer-out info qualifies a payable card; its order type is
                    // only examined during repair.
                    if (payableCardInfo.getUnfinishTransferOutInfo() != null) {
                        mCardList.add(transitCard);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.d("check trans in order failed : " + e.getMessage());
        }
        LogUtils.d("TransOutAutoRepairStage size：" + mCardList.size());
    }

    private void processUnfinishedIssue() {
        LogUtils.d("TransOutAutoRepairStage start");
        // No scheduler is applied, so this chain runs on the calling thread and doRepair builds
        // its stage info only after the results are handled.
        Observable.from(mCardList).map(new Func1<CardInfo, Pair<CardInfo, ServiceResult>>() {
                    @Override
                    public Pair<CardInfo, ServiceResult> call(final CardInfo cardInfo) {
                        // This default result stays in place for a card that is not payable or
                        // whose order type is neither TRANSFER nor RETURN; whether it counts as
                        // success depends on ServiceResult's defaults.
                        ServiceResult response = new ServiceResult();
                        if (cardInfo instanceof PayableCardInfo) {
                            PayableCardInfo transitCard = (PayableCardInfo) cardInfo;
                            String orderType = transitCard.getUnfinishTransferOutInfo().getOrderType();
                            // Matching is exact and case-sensitive, so a type such as "transfer"
                            // falls to the default branch.
                            switch (orderType) {
                                case "TRANSFER":
                                    response = mTransferCardModel.repair(transitCard);
                                    break;
                                case "RETURN":
                                    response = mReturnCardModel.repair(transitCard);
                                    break;
                                default:
                                    break;
                            }
                        }
                        return new Pair<>(cardInfo, response);
                    }
                })
                .toList()
                .subscribe(new SimpleSubscriber<List<Pair<CardInfo, ServiceResult>>>() {
                    @Override
                    public void onNext(List<Pair<CardInfo, ServiceResult>> pairs) {
                        processUnfinishedResponse(pairs);
                    }
                });
    }

    /**
     * Successes are only logged; only failures change the stage result.
     */
    private void processUnfinishedResponse(List<Pair<CardInfo, ServiceResult>> responseInfos) {
        for (Pair<CardInfo, ServiceResult> pair : responseInfos) {
            CardInfo cardInfo = pair.first;
            ServiceResult response = pair.second;
            if (response.isSuccess()) {
                LogUtils.d("TransOutAutoRepairStage issue success card:" + cardInfo.getCardType());
            } else {
                LogUtils.d("TransOutAutoRepairStage issue failed:" + cardInfo.getCardType());
                mIsSuccess = false;
                // Each failure appends name:message; using ServiceResult.message, so two failures
                // give "A:m1;B:m2;".
                mErrorMsgBuilder.append(cardInfo.mCardName).append(":").append(response.message).append(";");
            }
        }
    }
}
