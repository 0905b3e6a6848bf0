/*
 * Receives bank card list screen results: quick card lists with or without a result code, a newly
 * bound card, service availability, and bind or service errors.
 */
package com.miui.tsmclient.presenter;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BindBankCardToken2;

import java.util.List;

import mvp.BaseView;

public interface BankCardListView extends BaseView{

    void showNewBankCardBound(BindBankCardToken2 bindBankCardToken);

    void onServiceAvailable();

    void showQuickBankCardListResult(int errorCode, String errorMsg, List<BankCardInfo> bankCards);

    void showBindBankCardError(int errorCode, String errorMsg);

    void showQuickBankCardList(List<BankCardInfo> bankCards);

    void showServiceError(int errorCode, String errorMsg);
}
