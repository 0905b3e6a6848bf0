package com.miui.dalmedor.presenter.doorcardv3;

import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.MifareTag;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

/**
 * Presenter contract for door cards: lifecycle, polling control, tag probing and product queries.
 */
public interface DoorCardPresenter extends BasePresenter {

    @Override
    public void attach(BaseView view);

    public void blockPoll();

    @Override
    void detach();

    @Override
    void init(Context context, Bundle bundle, Bundle bundleToSave);

    @Override
    void onSaveInstanceState(Bundle outState);

    void open();

    void probeData(MifareTag mifareTag);

    void queryCardProductList(int cardType);

    void queryGuideImage();

    @Override
    void release();

    void startPoll();

    @Override
    void subscribe(BaseModel model);

    @Override
    void unsubscribe(BaseModel model);
}
