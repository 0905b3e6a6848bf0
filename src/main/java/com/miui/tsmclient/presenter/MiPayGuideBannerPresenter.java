/*
 * Presenter contract for loading a card's guide banners by config key, with the BasePresenter
 * lifecycle methods redeclared. MiPayUnbindGuideBannerPresenterImpl implements it and reports to
 * MiPayGuideBannerView.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

public interface MiPayGuideBannerPresenter extends BasePresenter {
    @Override
    void attach(BaseView view);

    @Override
    void detach();

    @Override
    void init(Context context, Bundle bundle, Bundle bundle2);

    void loadMiPayGuideBannerList(BankCardInfo cardInfo, String key);

    @Override
    void onSaveInstanceState(Bundle bundle);

    @Override
    void release();

    @Override
    void subscribe(BaseModel model);

    @Override
    void unsubscribe(BaseModel model);
}
