/*
 * Drives an order-detail screen. onInit reads the card and order id from the args, and onAttach
 * loads the detail on an IO thread. The loaded mOrderDetailInfo then gates retry and refund. Retry
 * either hands the card to the view to issue or processes the order again in the background.
 * refund only shows a confirmation, and startRefund optionally syncs the card before requesting
 * the refund. The three background jobs share mSubscription, so starting one cancels the job in
 * flight, and onRelease cancels the last one.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundInfo;
import com.miui.dalmedor.model.CardListModel;
import com.miui.dalmedor.model.CardProcessorRegistry;
import com.miui.dalmedor.model.ErrorMessages;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.LogUtil;

import card.api.ApiException;
import card.api.CardService;
import callback.LoggingObserver;

import java.util.concurrent.Callable;
import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class OrderDetailPresenterImpl extends BaseTsmPresenter<OrderDetailView> implements OrderDetailPresenter {
    /**
     * Service used for the order-detail query and for the refund request.
     */
    private CardService mTSMAuthManager;
    private PayableCardInfo mCardInfo;
    private String mOrderId;
    /**
     * The single background job in flight; each new job unsubscribes the one before it.
     */
    private Subscription mSubscription;
    /**
     * Set only by a load's onNext, possibly to null; a failed load leaves the earlier value in
     * place.
     */
    private OrderDetailInfo mOrderDetailInfo;
    private CardListModel mTransitCardModel;

    @Override
    public void getOrderDetail() {
        // Both values come only from the args read in onInit; without them nothing loads and the
        // view is not told.
        if (mCardInfo == null || TextUtils.isEmpty(mOrderId)) {
            LogUtil.logError("getOrderDetail failed. params is invalid.");
            return;
        }

        OrderDetailView view = getView();
        if (view == null) {
            return;
        }

        view.showLoading();

        // Cancelling first means only the latest job's result reaches the view.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mSubscription = Observable.fromCallable(new Callable<OrderDetailInfo>() {
            @Override
            public OrderDetailInfo call() throws Exception {
                return mTSMAuthManager.queryOrderDetail(getContext(), mCardInfo, mOrderId);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter())
                .subscribe(new LoggingObserver<OrderDetailInfo>() {
                    @Override
                    public void onNext(OrderDetailInfo orderDetailInfo) {
                        LogUtil.log("getOrderDetail onNext called.");

                        mOrderDetailInfo = orderDetailInfo;

                        getView().hideLoading();

                        // A null detail ends in the same empty state as a failed load.
                        if (mOrderDetailInfo != null) {
                            getView().showOrderDetail(mOrderDetailInfo);
                        } else {
                            getView().showOrderDetailEmpty();
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtil.logThrowable("getOrderDetail onError called.", throwable);
                        getView().hideLoading();
                        getView().showOrderDetailEmpty();
                    }
                });
    }

    @Override
    protected void onAttach() {
        // Each attach reloads the detail, so returning to the screen shows fresh data.
        getOrderDetail();
    }

    @Override
    protected void onInit() {
        super.onInit();

        // Reads the keys "card_info" and "order_id"; with no args both stay null and
        // getOrderDetail returns early.
        Bundle bundle = getArgs();
        if (bundle != null) {
            mCardInfo = bundle.getParcelable("card_info");
            mOrderId = bundle.getString("order_id");
        }

        mTSMAuthManager = new CardService();
        mTransitCardModel = CardListModel.create(mContext);
    }

    @Override
    protected void onRelease() {
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        super.onRelease();
    }

    @Override
    public void retry() {
        // Before the first successful load there is nothing to retry, so the call does nothing.
        if (mCardInfo == null || mOrderDetailInfo == null) {
            return;
        }

        if (!mOrderDetailInfo.canRetry()) {
            return;
        }

        // update order info of cardInfo
        mCardInfo.updateOrderInfo(mOrderDetailInfo.getUnfinishedOrder());

        OrderDetailView view = getView();
        if (view == null) {
            return;
        }

        // An issuable order hands the card to the view to run the issue flow; any other order is
        // processed again in the background.
        boolean isCompleteFlow = mOrderDetailInfo.isIssuable(mCardInfo);
        if (isCompleteFlow) {
            view.startIssue(mCardInfo);
        } else {
            queryOrderStatus();
        }
    }

    /**
     * 查询订单信息
     */
    private void queryOrderStatus() {
        OrderDetailView view = getView();
        if (view == null) {
            return;
        }
        // The false flag is passed as isIndeterminate.
        view.showProgressDialog(getContext().getString(R.string.retrying), false);

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        mSubscription = Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                // Issue or withdraw orders ask for a recharge intent; every other order has the
                // card's unfinished orders processed again.
                if (mOrderDetailInfo.isIssueOrWithdrawOrder()) {
                    return mTransitCardModel.getRechargeIntent(mCardInfo, null);
                }

                return mTransitCardModel.loadCard(mCardInfo);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter())
                .subscribe(new LoggingObserver<ServiceResult>() {
                    @Override
                    public void onNext(ServiceResult response) {
                        LogUtil.log("handleOrder onNext called.");
                        getView().dismissProgressDialog();

                        // Success shows the issue screen with both card and detail; on failure the
                        // server message is used, falling back to a generic retry error when it is
                        // empty.
                        if (response.isSuccess()) {
                            getView().showIssueCard(mCardInfo, mOrderDetailInfo);
                        } else {
                            String errorMsg = response.message;
                            if (TextUtils.isEmpty(errorMsg)) {
                                errorMsg = getContext().getString(R.string.error_retry);
                            }

                            getView().showRetryError(errorMsg);
                        }
                    }
                });
    }

    @Override
    public void refund() {
        // Only prepares the confirmation: it needs an order id and a loaded detail that allows
        // refund. When the detail gives no refund description, a default message is shown.
        if (TextUtils.isEmpty(mOrderId)) {
            return;
        }

        if (mOrderDetailInfo == null || !mOrderDetailInfo.canRefund()) {
            return;
        }

        OrderDetailView view = getView();
        if (view == null) {
            return;
        }

        String refundTip = mOrderDetailInfo.getRefundDesc();
        if (TextUtils.isEmpty(refundTip)) {
            refundTip = getContext().getString(R.string.card_record_refund_message);
        }

        view.showRefundConfirm(refundTip);
    }

    @Override
    public void startRefund() {
        // Call only after a detail has loaded, because the background step reads mOrderDetailInfo
        // and mCardInfo directly.
        OrderDetailView view = getView();
        if (view == null) {
            return;
        }

        view.showProgressDialog(getContext().getString(R.string.refunding), false);

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        mSubscription = Observable.fromCallable(new Callable<RefundInfo>() {
            @Override
            public RefundInfo call() throws Exception {
                // When the detail asks for a sync first, the card-type processor syncs with both
                // order ids. A failed sync is returned as a RefundInfo carrying its code as a
                // string (code 3 becomes "3") and its message, and no refund is requested.
                if (mOrderDetailInfo.isSyncBeforeRefund()) {
                    // 如果失败, 同步后返回结果
                    RefundInfo refundInfo = new RefundInfo();

                    Bundle bundle = new Bundle();
                    bundle.putString("orderId", mOrderId);
                    bundle.putString("spOrderId", mOrderDetailInfo.getSpOrderId());

                    ServiceResult response = CardProcessorRegistry.get(mCardInfo.mCardType)
                            .sync(getContext(), mCardInfo, bundle);
                    if (!response.isSuccess()) {
                        refundInfo.setResponseCode(Integer.toString(response.code));
                        refundInfo.setResponseDesc(response.message);
                        return refundInfo;
                    }
                }

                return mTSMAuthManager.requestRefund(getContext(), mOrderId);
            }
        }).subscribeOn(Schedulers.io()).compose(bindToPresenter())
                .subscribe(new LoggingObserver<RefundInfo>() {
                    @Override
                    public void onNext(RefundInfo refundInfo) {
                        LogUtil.log("refund onNext called.");
                        getView().dismissProgressDialog();

                        // A null result only closes the dialog; the view gets no refund result.
                        if (refundInfo == null) {
                            return;
                        }

                        getView().showRefundResult(refundInfo);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        LogUtil.logThrowable("refund onError called.", throwable);
                        getView().dismissProgressDialog();

                        // An ApiException is mapped to a message from its code and text. Any other
                        // throwable, or an empty mapped message, falls back to the generic
                        // refund-failed string.
                        String errorMsg = "";
                        if (throwable instanceof ApiException) {
                            ApiException apiException = (ApiException) throwable;
                            errorMsg = ErrorMessages.getMessage(getContext(), apiException.mErrorCode, apiException.mErrorMsg);
                        }

                        if (TextUtils.isEmpty(errorMsg)) {
                            errorMsg = getContext().getResources().getString(R.string.error_refund_failed);
                        }

                        getView().showRefundError(errorMsg);
                    }
                });
    }
}
