/*
 * Presenter contract that restates the BasePresenter lifecycle methods and adds one operation,
 * queryBankListOfOneKey, which BankInfoPresenter implements by asking its model for bank data.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

public interface OneKeyBankPresenter extends BasePresenter {

    @Override
    void attach(BaseView view);

    @Override
    void detach();

    @Override
    void init(Context context, Bundle savedInstanceState, Bundle extras);

    @Override
    void onSaveInstanceState(Bundle outState);

    void queryBankListOfOneKey();

    @Override
    void release();

    @Override
    void subscribe(BaseModel model);

    @Override
    void unsubscribe(BaseModel model);
}
