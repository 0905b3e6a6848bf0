/*
 * Interface for the presenter of a bank-card binding flow, extending BasePresenter. It covers a
 * basic-function check, a PAN query, pulling person data, confirming a protocol version, setting
 * up and releasing the UP TSM addon, the real-name steps, listing bound cards, applying for a
 * token, enrolling a card and preparing the pay applet.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import mvp.BasePresenter;

public interface BindBankCardPresenter2 extends BasePresenter {
    boolean checkBasicFunction();

    void queryPan(Bundle bundle);

    void pullPersonData(CardInfo cardInfo, Bundle args);

    void confirmProtocolVersion(long versionTime);

    void initUpTsmAddon();

    void releaseUpTsmAddon();

    void startRealName(Activity activity, String authCode);

    void checkRealNameIdentity();

    void queryBindBankCardListV2();

    void setCardInfo(BankCardInfo cardInfo);

    void queryApplyToken(BankCardInfo cardInfo, TsmRpcModels.CardNumSource source);

    void enrollUPBankCard(BankCardInfo cardInfo, String verifyInfo, TsmRpcModels.CardNumSource source);

    void preparePayApplet();
}
