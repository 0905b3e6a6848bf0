/*
 * Loads one card order's detail in the background and drives the detail screen's refund and retry
 * flows. onInit reads the card and order id from the arguments and builds the service and transit
 * card model. onAttach calls getOrderDetail, which caches its result in mOrderDetailInfo. refund
 * and retry read that cached detail, so they do nothing until a load has returned a non-null
 * detail. getOrderDetail, startRefund and handleOrder share mSubscription: starting any of them
 * unsubscribes the previous one, and onRelease unsubscribes the last.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.tsmclient.common.task.SimpleSubscriber;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.ErrorCode;
import com.miui.tsmclient.model.TransitCardModel;
import card.api.ApiException;
import card.api.CardService;
import com.miui.dalmedor.util.LogUtils;

import java.util.concurrent.Callable;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;

public class CardOrderDetailPresenter extends BasePresenter<CardOrderDetailContract.View> implements CardOrderDetailContract.Presenter {
    /**
     * retry overwrites this card's order info with the unfinished order before issuing or
     * recharging, so the same object carries that order afterwards.
     */
    private PayableCardInfo mCardInfo;
    /**
     * Stays null until a getOrderDetail load returns a detail; refund and retry return early while
     * it is null.
     */
    private OrderDetailInfo mOrderDetailInfo;
    private String mOrderId;

    private TransitCardModel mTransitCardModel;
    private CardService mTSMAuthManager;
    /**
     * The one background call in flight; each new request unsubscribes the old one so a late
     * result cannot overwrite a newer one.
     */
    private Subscription mSubscription;

    @Override
    protected void onInit() {
        super.onInit();

        // Without arguments both fields stay null, and getOrderDetail then only logs and returns.
        Bundle bundle = getArgs();
        if (bundle != null) {
            mCardInfo = (PayableCardInfo) bundle.getParcelable("card_info");
            mOrderId = bundle.getString("order_id");
        }

        mTSMAuthManager = new CardService();
        mTransitCardModel = TransitCardModel.create(mContext);
    }

    @Override
    protected void onAttach() {
        // The detail is fetched again on every attach, not only the first.
        getOrderDetail();
    }

    @Override
    protected void onRelease() {
        // Unsubscribing before the base release stops a pending result from reaching its
        // subscriber after release.
        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }

        super.onRelease();
    }


    @Override
    public void getOrderDetail() {
        // Both the card and the order id are needed by the service call; without them no dialog is
        // shown and nothing is requested.
        if (mCardInfo == null || TextUtils.isEmpty(mOrderId)) {
            LogUtils.e("getOrderDetail failed. params is invalid.");
            return;
        }

        CardOrderDetailContract.View view = getView();
        if (view == null) {
            return;
        }
        view.showProgressDialog(getContext().getString(R.string.loading), false);

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        // fromCallable runs the blocking service call on the io scheduler; an exception it throws
        // arrives in onError instead of onNext.
        mSubscription = Observable.fromCallable(new Callable<OrderDetailInfo>() {
            @Override
            public OrderDetailInfo call() throws Exception {
                return mTSMAuthManager.getOrderDetailById(getContext(), mCardInfo, mOrderId);
            }
        }).subscribeOn(Schedulers.io()).compose(this.<OrderDetailInfo>bindToPresenter()).subscribe(new SimpleSubscriber<OrderDetailInfo>() {

            @Override
            public void onNext(OrderDetailInfo detailInfo) {
                LogUtils.d("getOrderDetail onNext called.");
                mOrderDetailInfo = detailInfo;

                getView().dismissProgressDialog();

                // A null detail counts as a failure, so the view always gets exactly one of
                // success or fail after the dialog is dismissed.
                if (mOrderDetailInfo != null) {
                    getView().onGetOrderDetailSuccess(mOrderDetailInfo);
                } else {
                    getView().onGetOrderDetailFail();
                }
            }

            @Override
            public void onError(Throwable t) {
                LogUtils.e("getOrderDetail onError called.", t);
                getView().dismissProgressDialog();
                getView().onGetOrderDetailFail();
            }
        });
    }

    @Override
    public void refund() {
        if (TextUtils.isEmpty(mOrderId)) {
            return;
        }

        // The refund is only offered when the cached detail says it can be refunded; this method
        // just shows the dialog, and the request itself is sent by startRefund.
        if (mOrderDetailInfo == null || !mOrderDetailInfo.canRefund()) {
            return;
        }

        CardOrderDetailContract.View view = getView();
        if (view == null) {
            return;
        }

        // The detail's own refund description wins; the local card_record_refund_message text is
        // used only when it is null or empty.
        String message = mOrderDetailInfo.getRefundDesc();
        if (TextUtils.isEmpty(message)) {
            message = getContext().getString(R.string.card_record_refund_message);
        }

        view.showRefundDialog(message);
    }

    @Override
    public void startRefund() {
        CardOrderDetailContract.View view = getView();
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
                // Only the order id is sent; the cached detail is not rechecked here.
                return mTSMAuthManager.refund(getContext(), mOrderId);
            }
        }).subscribeOn(Schedulers.io()).compose(this.<RefundInfo>bindToPresenter()).subscribe(new SimpleSubscriber<RefundInfo>() {

            @Override
            public void onNext(RefundInfo refundInfo) {
                LogUtils.d("refund onNext called.");

                getView().dismissProgressDialog();

                // A null result dismisses the dialog but reports neither success nor failure to
                // the view.
                if (refundInfo == null) {
                    return;
                }
                getView().onRefundSuccess(refundInfo);
            }

            @Override
            public void onError(Throwable t) {
                LogUtils.e("refund onError called.", t);

                getView().dismissProgressDialog();
                // Only ApiException is mapped through ErrorCode; any other error, or an empty
                // mapped text, shows the generic refund failure.
                String errorMsg = "";
                if (t instanceof ApiException) {
                    ApiException ex = (ApiException) t;
                    errorMsg = ErrorCode.getErrorText(getContext(), ex.mErrorCode, ex.mErrorMsg);
                }
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getContext().getResources().getString(R.string.error_refund_failed);
                }
                getView().onRefundFail(errorMsg);
            }
        });
    }

    @Override
    public void retry() {
        // Retry needs both the card and a loaded detail that allows retrying.
        if (mCardInfo == null || mOrderDetailInfo == null) {
            return;
        }

        if (!mOrderDetailInfo.canRetry()) {
            return;
        }
        // This update happens before the view check, so the card keeps the unfinished order even
        // if no view is attached.
        mCardInfo.updateOrderInfo(mOrderDetailInfo.getUnfinishedOrder());

        CardOrderDetailContract.View view = getView();
        if (view == null) {
            return;
        }
        // Issuable orders are handed to the view to issue; everything else is processed here by
        // handleOrder.
        if (mOrderDetailInfo.isIssuable(mCardInfo)) {
            view.issue(mCardInfo);
        } else {
            handleOrder();
        }
    }

    private void handleOrder() {
        CardOrderDetailContract.View view = getView();
        if (view == null) {
            return;
        }

        view.showProgressDialog(getContext().getString(R.string.retrying), false);

        if (mSubscription != null) {
            mSubscription.unsubscribe();
        }
        mSubscription = Observable.fromCallable(new Callable<ServiceResult>() {
            @Override
            public ServiceResult call() throws Exception {
                // Issue and withdraw orders are replayed with issue and a null second argument;
                // any other order is treated as a recharge.
                if (mOrderDetailInfo.isIssueOrWithdrawOrder()) {
                    return mTransitCardModel.issue(mCardInfo, null);
                } else {
                    return mTransitCardModel.recharge(mCardInfo);
                }
            }
        }).subscribeOn(Schedulers.io()).compose(this.<ServiceResult>bindToPresenter()).subscribe(new SimpleSubscriber<ServiceResult>() {
            @Override
            public void onNext(ServiceResult result) {
                LogUtils.d("handleOrder onNext called.");
                getView().dismissProgressDialog();
                // A failed result with an empty message falls back to the local error_retry text.
                if (result.isSuccess()) {
                    getView().onRetrySuccess(mCardInfo, mOrderDetailInfo);
                } else {
                    String errorMsg = result.message;
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = getContext().getString(R.string.error_retry);
                    }
                    getView().onRetryFail(errorMsg);
                }
            }
        });
    }
}
