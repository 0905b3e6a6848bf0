/*
 * Presenter contract for the added-key list screen. It adds one query, keyed by issuer, product
 * and card number, and re-declares the BasePresenter lifecycle methods for init, model
 * subscription, state saving, view attach and detach, and release.
 */
package com.miui.dalmedor.ui.door;

import android.content.Context;
import android.os.Bundle;

import mvp.BasePresenter;
import mvp.BaseModel;
import mvp.BaseView;

public interface AddedKeyItemPresenter  extends BasePresenter {
    void queryAddedKeyItemList(String issuerId,String productId, String cardNo);

    @Override
    void init(Context context, Bundle intentExtras, Bundle savedInstanceState);

    @Override
    void subscribe(BaseModel model);

    @Override
    void unsubscribe(BaseModel model);

    @Override
    void onSaveInstanceState(Bundle outState);

    @Override
    void attach(BaseView view);

    @Override
    void detach();

    @Override
    void release();
}
