/*
 * Callbacks BindCardPresenterImpl uses to report binding progress. They cover model events such as
 * encryption, enrollment, real-name and phone checks, plus the device line numbers found by
 * fetchLineNumber.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import com.miui.tsmclient.model.ServiceResult;

import mvp.BaseView;

import java.util.List;

public interface BindCardView extends BaseView {
    void onAccountIdReceived(String accountId);

    void onBindResult(Bundle bundle);

    void onEncryptDataReady(Bundle bundle);

    void onEncryptFailed(ServiceResult serviceResult);

    void onEnrollFailed(ServiceResult serviceResult);

    void onEnrollSuccess();

    void onInitDone();

    void onPersonDataPulled(Bundle bundle);

    /**
     * True only when the check's result code was 1.
     */
    void onPhoneCheckResult(boolean z);

    void onPhoneNumberAndPanReceived(String phoneNumber, String fakePan);

    void onRealNameFailed();

    void onRealNameSuccess();

    void onTokenReady();

    void onVerifyStatusChecked();

    void showError(int i, String str);

    void showLineNumbers(List<String> list);
}
