package com.miui.tsmclient.presenter;

import com.miui.tsmclient.entity.ApplyTokenCollection;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BindBankCardToken2;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.tsmclient.model.ServiceResult;

import mvp.BaseView;

/**
 * Callbacks of the bank-card binding flow; failures carry a code and message. onBasicFunctionChecked
 * gives the UnionPay service's readiness with the alert title and message to show when it is not ready.
 */
public interface BindBankCardView2 extends BaseView {
    void onTokenFailed(int errorCode, String errorMsg);

    void onTokenApplied(ApplyTokenCollection transTokenSet);

    void onBindTokenReceived(BindBankCardToken2 bindBankCardList);

    void onBindSucceeded();

    void onBindFailed(int errorCode, String errorMsg);

    void onBindResult(ServiceResult response);

    void onCardListEmpty();

    void onBankCardSet(BankCardInfo cardInfo);

    void onBasicFunctionChecked(int result, String title, String message);

    void onCardInfoLoaded(ServiceResult cardInfoResponse);

    void onQueryResult(ServiceResult response);

    void onBindStarted();

    /**
     * Gives the code and description together with the ErrorInfo object.
     */
    void onErrorInfo(int errorCode,String errorDesc,ErrorInfo mErrorInfo);

    void onQueryFailed(int errorCode, String errorMsg);

    void onEnrollFailed(int errorCode, String errorMsg);

    void onRefreshFailed(int errorCode, String errorMsg);
}
