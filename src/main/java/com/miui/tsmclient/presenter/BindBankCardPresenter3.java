/*
 * Contract for a presenter that binds a bank card. It restates the BasePresenter lifecycle methods
 * and adds the binding steps: preparing the pay applet, querying tokens in a batch, pulling
 * personal data, confirming a protocol version, starting real-name checks, enrolling a card with
 * enrollUPBankCard and querying config.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

public interface BindBankCardPresenter3 extends BasePresenter {

    @Override
    void attach(BaseView view);

    @Override
    void detach();

    @Override
    void init(Context context, Bundle savedInstanceState, Bundle extras);

    @Override
    void onSaveInstanceState(Bundle outState);

    @Override
    void release();

    @Override
    void subscribe(BaseModel model);

    @Override
    void unsubscribe(BaseModel model);

    void preparePayApplet(CardInfo cardInfo);

    void queryBatchApplyToken(BankCardInfo cardInfo, TsmRpcModels.CardNumSource cardNumSource);

    void pullPersonData(CardInfo cardInfo, Bundle extData);

    void confirmProtocolVersion(long version);

    void startRealName(Activity activity, String cardNumber);

    void enrollUPBankCard(BankCardInfo cardInfo, String bankNo, TsmRpcModels.CardNumSource cardNumSource);

    void queryConfig();

}
