package com.miui.dalmedor.ui;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.model.ServiceResult;

import mvp.BaseView;

/**
 * View contract for the bank card bind screen. Errors arrive as a code plus description for
 * toasts, inline errors or dialogs.
 */
public interface BankCardView extends BaseView {

    void showProgress();

    void hideProgress();

    void showToast(int errorCode, String errorDesc);

    void showError(int errorCode, String errorDesc);

    void showErrorDialog(int errorCode, String title, String errorDesc);

    void onBindResult(ServiceResult serviceResult);

    void onCardLoaded(BankCardInfo bankCardInfo);

    void onBindSuccess();

    void onFinished();

    /** The card is issued: the page ends with it (a view that stays only hides its progress). */
    default void onExitSuccess() {
        hideProgress();
    }
}
