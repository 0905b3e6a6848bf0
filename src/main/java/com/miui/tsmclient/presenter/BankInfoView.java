/*
 * Callbacks a bank-info screen gets: the bank data on success, or an error code and message.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.entity.BankInfoResponse;

import mvp.BaseView;

public interface BankInfoView extends BaseView {
    void showBankInfo(BankInfoResponse response);
    void showBankInfoError(int code, String message);
}
