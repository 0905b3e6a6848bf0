/*
 * Declares the contract between the card order detail screen and its presenter: the view's
 * progress, refund, retry, issue and order-detail callbacks, and the presenter's retry, refund and
 * order-detail actions.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundInfo;

public interface CardOrderDetailContract {
    interface View extends IView {
        void showProgressDialog(String message, boolean cancelable);

        void dismissProgressDialog();

        void showRefundDialog(String message);

        void onRetryFail(String msg);

        void onRetrySuccess(PayableCardInfo card, OrderDetailInfo orderDetailInfo);

        void issue(PayableCardInfo card);

        void onRefundFail(String msg);

        void onRefundSuccess(RefundInfo refundInfo);

        void onGetOrderDetailFail();

        void onGetOrderDetailSuccess(OrderDetailInfo orderDetailInfo);
    }

    /**
     * The presenter is typed on this contract's View through IPresenter's type parameter.
     */
    interface Presenter extends IPresenter<CardOrderDetailContract.View> {
        void retry();

        void refund();

        void startRefund();

        void getOrderDetail();
    }
}
