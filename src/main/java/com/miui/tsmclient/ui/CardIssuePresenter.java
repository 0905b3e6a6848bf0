/*
 * Declares the card-issue presenter contract. It extends the BasePresenter lifecycle (attach,
 * detach, init, subscribe, release) with operations for binding the add-on, enrolling a bank card,
 * encrypting data, issuing a card, and sending and validating SMS codes.
 */
package com.miui.tsmclient.ui;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

interface CardIssuePresenter extends BasePresenter {
    @Override
    void attach(BaseView view);

    void bindUpTsmAddon();

    @Override
    void detach();

    void encryptData(String encryptedData);

    void enrollUPBankCard(BankCardInfo unionPayInfo, String secondaryMobile, String cardRegionId, TsmRpcModels.CardNumSource cardNumSource, String version);

    @Override
    void init(Context context, Bundle savedInstanceState, Bundle arguments);

    void initModel(ValidateSmsActivity.TransferAction transferAction, CardInfo cardInfo);

    void issue(CardInfo cardInfo, Bundle args);

    @Override
    void onSaveInstanceState(Bundle outState);

    @Override
    void release();

    void sendValidateCode(String newMobile, String cardSubType, Bundle args);

    @Override
    void subscribe(BaseModel model);

    @Override
    void unsubscribe(BaseModel model);

    void validateSms(String action, String code);
}
