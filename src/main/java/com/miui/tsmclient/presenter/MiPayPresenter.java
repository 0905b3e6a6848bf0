/*
 * Declares the presenter contract for the MiPay card screen: besides the shared lifecycle it loads
 * the bound card list through a BundleCallback, a bulletin by type for a card with extra
 * parameters, a bank discount, and a bank's option list into a CardSettingsAdapter.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.ui.BundleCallback;
import com.miui.dalmedor.util.CardSettingsAdapter;

import java.util.Map;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

public interface MiPayPresenter extends BasePresenter {
    @Override
    void attach(BaseView baseView);

    @Override
    void detach();

    @Override
    void init(Context context, Bundle arguments, Bundle savedInstanceState);

    void loadBankDiscount(BankCardInfo bankCardInfo);

    void loadBulletin(String bulletinType, CardInfo cardInfo, Map<String, String> params);

    void loadMiPayList(BundleCallback bundleCallback);

    void loadOptionList(BankCardInfo bankCardInfo, CardSettingsAdapter cardSettingsAdapter);

    @Override
    void onSaveInstanceState(Bundle bundle);

    @Override
    void release();

    @Override
    void subscribe(BaseModel baseModel);

    @Override
    void unsubscribe(BaseModel baseModel);
}
