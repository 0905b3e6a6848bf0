/*
 * Presenter contract that adds a single load(boolean) operation to the redeclared base lifecycle
 * of init, attach, subscribe, unsubscribe, state saving, detach and release.
 */
package com.miui.tsmclient.presenter;

import android.content.Context;
import android.os.Bundle;

import mvp.BasePresenter;
import mvp.BaseModel;
import mvp.BaseView;

public interface LoadPresenter extends BasePresenter {

    @Override
    void detach();

    @Override
    void attach(BaseView baseView);

    @Override
    void init(Context context, Bundle bundle, Bundle bundle2);

    void load(boolean flag);

    @Override
    void onSaveInstanceState(Bundle bundle);

    @Override
    void release();

    @Override
    void subscribe(BaseModel baseModel);

    @Override
    void unsubscribe(BaseModel baseModel);
}
