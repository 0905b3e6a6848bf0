package com.miui.tsmclient.repair.stage;

import android.content.Context;
import android.util.Pair;

import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RepairStageInfo;
import mvp.BaseModel;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.ReturnCardModel;
import com.miui.tsmclient.model.TransferCardModel;
import com.miui.tsmclient.model.TransitCardModel;
import com.miui.dalmedor.net.TSMAuthManager;
import com.miui.dalmedor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Func1;

public class TransOutAutoRepairStage extends AutoRepairStage {
    private TransitCardModel mTransitCardModel;
    private TransferCardModel mTransferCardModel;
    private ReturnCardModel mReturnCardModel;
    private TSMAuthManager mTSMAuthManager;
    private List<CardInfo> mCardList;

    public TransOutAutoRepairStage(Context context) {
        super(context);
        mStateName = STAGE_UNFINISHED_ORDER_TRANS_OUT;
        mCardList = new ArrayList<>();
    }

    @Override
    public boolean isNeedRepair() {
        // The models are created only during this check. doRepair uses them but never touches them
        // when the list is empty.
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
                mTSMAuthManager = new TSMAuthManager();
            }
            if (mTransitCardModel == null) {
                mTransitCardModel = TransitCardModel.create(mContext);
            }
            if (mReturnCardModel == null) {
                mReturnCardModel = BaseModel.create(mContext, ReturnCardModel.class);
            }
            if (mTransferCardModel == null) {
                mTransferCardModel = BaseModel.create(mContext, TransferCardModel.class);
            }
            List<? extends CardInfo> transitCards = mTransitCardModel.getCardsFromNetwork(null);
            for (CardInfo transitCard : transitCards) {
                if (transitCard instanceof PayableCardInfo) {
                    // Any card with pending transfer-out info is taken, whatever its order type.
                    PayableCardInfo payableCardInfo = (PayableCardInfo) transitCard;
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
        // Runs synchronously on the calling thread, one card after another.
        Observable.from(mCardList).map(new Func1<CardInfo, Pair<CardInfo, BaseResponse>>() {
                    @Override
                    public Pair<CardInfo, BaseResponse> call(final CardInfo cardInfo) {
                        BaseResponse response = new BaseResponse();
                        if (cardInfo instanceof PayableCardInfo) {
                            PayableCardInfo transitCard = (PayableCardInfo) cardInfo;
                            String orderType = transitCard.getUnfinishTransferOutInfo().getOrderType();
                            // "TRANSFER" retries the transfer out and "RETURN" returns the card.
                            // Any other type keeps the default response.
                            switch (orderType) {
                                case "TRANSFER":
                                    response = mTransferCardModel.retryTransOutOrder(transitCard);
                                    break;
                                case "RETURN":
                                    response = mReturnCardModel.returnCard(transitCard);
                                    break;
                                default:
                                    break;
                            }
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
                LogUtils.d("TransOutAutoRepairStage issue success card:" + cardInfo.getCardType());
            } else {
                LogUtils.d("TransOutAutoRepairStage issue failed:" + cardInfo.getCardType());
                mIsSuccess = false;
                // Failures build up as "name:message;" for each card.
                mErrorMsgBuilder.append(cardInfo.mCardName).append(":").append(response.mMsg).append(";");
            }
        }
    }
}
