/*
 * Callbacks a refund authorization screen implements to show loading, the loaded authorization
 * info, an error message and completion.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.RefundAuthorizationInfo;

import mvp.BaseView;

public interface RefundAuthorizationView extends BaseView {
    void onRefundDone();

    void onRefundLoadStart();

    void showRefundAuthorization(RefundAuthorizationInfo refundAuthorizationInfo);

    void showRefundError(String str);

    void showRefundLoading(boolean z);
}
