/*
 * Declares what a bank-card binding screen asks of its presenter. It covers the real-name identity
 * check and flow, queryPan and encryptPan, authorization-status lookup, protocol-version
 * confirmation, and setup and teardown of the add-on named by initUpTsmAddon and
 * releaseUpTsmAddon. It also redeclares the base presenter lifecycle.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;

import mvp.BasePresenter;
import mvp.BaseModel;
import mvp.BaseView;

public interface BindBankCardPresenter extends BasePresenter {

    void checkRealNameIdentity();

    void confirmProtocolVersion(long newLatestProtocolVersion);

    void encryptPan();

    void initUpTsmAddon();

    void queryAuthStatus();

    void queryPan();

    void releaseUpTsmAddon();

    void setCardInfo(BankCardInfo bankCardInfo);

    void startRealName(Activity activity, String str);

    /**
     * Returns true only when the add-on has reported itself ready; the implementation also pushes
     * the result to the view.
     */
    boolean checkBasicFunction();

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
