/*
 * Screen callbacks for bank-card binding: the basic-function check (code, then title, then
 * message), identity and real-name outcomes, authorization status, bind result and card-number
 * query result.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.entity.BankAuthorizationStatus;
import com.miui.tsmclient.model.ServiceResult;

import mvp.BaseView;

public interface BindBankCardView extends BaseView {
    void onBasicFunctionChecked(int i, String str, String str2);

    void onVerifyIdentityResult(ServiceResult serviceResult);

    void onRealNameSuccess();

    void onRealNameFailed(int i, String str);

    void onAuthStatusQueried(BankAuthorizationStatus bankAuthorizationStatus);

    void onBindCardResult(ServiceResult serviceResult);

    void onQueryPanResult(ServiceResult serviceResult);
}
