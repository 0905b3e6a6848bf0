/*
 * Screen side of the order detail: it shows a loading state and then the detail or an empty state,
 * and a progress dialog around retry and refund. It also shows the refund confirmation, result and
 * errors, and it gets two issue hand-offs: one with the card alone, one with the card and detail
 * after reprocessing.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.OrderDetailInfo;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.entity.RefundInfo;

import mvp.BaseView;

public interface OrderDetailView extends BaseView {
    void showRefundConfirm(String confirmTip);

    void showProgressDialog(String progressTip, boolean isIndeterminate);

    void dismissProgressDialog();

    void showRefundResult(RefundInfo refundInfo);

    void showRefundError(String errorMsg);

    void showRetryError(String errorMsg);

    void startIssue(PayableCardInfo cardInfo);

    void showLoading();

    void hideLoading();

    void showOrderDetail(OrderDetailInfo orderDetailInfo);

    void showOrderDetailEmpty();

    void showIssueCard(PayableCardInfo cardInfo, OrderDetailInfo orderDetailInfo);
}
