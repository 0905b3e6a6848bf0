package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import mvp.BasePresenter;

/**
 * What the fast (token2) bank-card binding page asks of its presenter: tokens for the picked
 * cards, the real-name step, UnionPay enrolment, the pay applet and the protocol confirmation.
 * Results come back through Token2BindBankCardView.
 */
public interface Token2BindBankCardContract extends BasePresenter {
    void queryBatchApplyToken(BankCardInfo card, TsmRpcModels.CardNumSource cardNumSource);

    void startRealName(Activity activity, String cardTokenId);

    void enrollUPBankCard(BankCardInfo bankCardInfo, String smsCode, TsmRpcModels.CardNumSource cardNumSource);

    void confirmProtocolVersion(long version);

    void queryConfig();

    void preparePayApplet(CardInfo cardInfo);

    void pullPersonData(CardInfo cardInfo, Bundle data);
}
