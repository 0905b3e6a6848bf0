/*
 * Declares the presenter contract for the bank card list screen: besides the shared lifecycle it
 * adds a service check for token issuing, a bound card query and a quick card query.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

public interface BankCardListPresenter extends BasePresenter {
    @Override
    void attach(BaseView baseView);

    void checkServiceAvailableForToken2();

    @Override
    void detach();

    @Override
    void init(Context context, Bundle arguments, Bundle savedInstanceState);

    @Override
    void onSaveInstanceState(Bundle bundle);

    void queryBindBankCardListV2();

    void queryQuickBankCardList();

    @Override
    void release();

    @Override
    void subscribe(BaseModel baseModel);

    @Override
    void unsubscribe(BaseModel baseModel);
}
