/*
 * Declares the view side of the bank card binding flow: a loading state, the batch token result,
 * config and tip display, real-name start, enrollment success, and several error reports.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ErrorInfo;

import mvp.BaseView;

/**
 * Callbacks for the bank card binding flow. Token2FastBindBankCardPresenter invokes each one from a
 * model event key.
 */
public interface Token2BindBankCardView extends BaseView {

    void onBatchApplyTokenResult(ApplyTokenCollection applyTokenCollection);

    void showTips(String tips);

    void onRealNameStart();

    void onEnrollError(int errorCode, String errorMessage);

    void onEnrollSuccess(BankCardInfo bankCard);

    void onLoading();

    void onQuickBindError(int errorCode, String errorMessage);

    void onRealNameError(int errorCode, String errorMessage);

    void onConfigLoaded();

    /**
     * This is the only error callback that carries an ErrorInfo parcel as well as a code and
     * message.
     */
    void onBindError(int code, String message, ErrorInfo errorInfo);

    void onEnrollUpBankError(int errorCode, String errorMessage);
}
