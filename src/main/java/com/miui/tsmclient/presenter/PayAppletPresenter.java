/*
 * Presenter contract for pay applet work on a card. It covers preparing the applet, pulling person
 * data with an extra Bundle, and enrolling a bank card given a string and the source of its card
 * number. It also redeclares the base presenter lifecycle.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import mvp.BasePresenter;
import mvp.BaseModel;
import mvp.BaseView;

public interface PayAppletPresenter extends BasePresenter {
    void enrollUPBankCard(BankCardInfo bankCardInfo, String str, TsmRpcModels.CardNumSource cardNumSource);

    void preparePayApplet(CardInfo cardInfo);

    void pullPersonData(CardInfo cardInfo, Bundle bundle);

    @Override
    void detach();

    @Override
    void init(Context context, Bundle bundle, Bundle bundle2);

    @Override
    void onSaveInstanceState(Bundle bundle);

    @Override
    void release();

    @Override
    void subscribe(BaseModel baseModel);

    @Override
    void unsubscribe(BaseModel baseModel);

    @Override
    void attach(BaseView baseView);
}
