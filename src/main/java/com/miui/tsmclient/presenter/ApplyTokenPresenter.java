/*
 * Declares the presenter contract for applying for a card token: the shared presenter lifecycle is
 * redeclared, and two calls are added, one that queries a token for a bank card and its number
 * source, and one that starts real-name verification from an Activity.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

public interface ApplyTokenPresenter extends BasePresenter {
    @Override
    void attach(BaseView baseView);

    @Override
    void detach();

    @Override
    void init(Context context, Bundle arguments, Bundle savedInstanceState);

    @Override
    void onSaveInstanceState(Bundle bundle);

    void queryApplyToken(BankCardInfo bankCardInfo, TsmRpcModels.CardNumSource cardNumSource);

    @Override
    void release();

    void startRealName(Activity activity, String token);

    @Override
    void subscribe(BaseModel baseModel);

    @Override
    void unsubscribe(BaseModel baseModel);
}
