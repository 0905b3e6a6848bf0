/*
 * Enroll-flow view callbacks; UpBankCardPresenter calls each one from a model event type, and
 * failures carry a code and message.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.BankCardInfo;

import mvp.BaseView;

public interface EnrollBankCardView extends BaseView {
    void onRequestFailed(int errorCode, String errorMsg);

    void onVerifyPassed();

    void onVerifyFailed(int errorCode, String errorMsg);

    void onEnrollCompleted();

    void onEnrollFailed(int errorCode, String errorMsg);

    void onBankCardEnrolled(BankCardInfo info);
}
