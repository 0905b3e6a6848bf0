/*
 * Order-detail actions: load the detail, retry the order, and refund in two steps.
 */
package com.miui.tsmclient.presenter;

import mvp.BasePresenter;

public interface OrderDetailPresenter extends BasePresenter {
    void retry();

    void refund();

    void startRefund();

    void getOrderDetail();
}
