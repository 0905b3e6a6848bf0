/*
 * Operations a bank card binding screen calls on its presenter, alongside the BasePresenter
 * lifecycle methods it redeclares. In BindCardPresenterImpl most void calls start model work whose
 * results reach BindCardView later as callbacks. getEncryptTwoElements, getInputItems,
 * getInputViewContent and getRiskInfo answer directly.
 */
package com.miui.tsmclient.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import mvp.BaseModel;
import mvp.BasePresenter;
import mvp.BaseView;

import java.util.List;

public interface BindCardPresenter extends BasePresenter {
    void bindIdentityInfo();

    void checkUserPhoneNumber(String phoneNumber);

    void confirmProtocolVersion(long version);

    void encryptData();

    void encryptTwoElements(String cardToken);

    /**
     * In BindCardPresenterImpl a null bundle means resend the last non-null bundle, and that
     * resend works only once.
     */
    void enrollUPCard(Bundle encryptData);

    void fetchLineNumber();

    void getBindCardPhoneNumber();

    List<String> getEncryptTwoElements();

    List<BankCardInputItemInfo> getInputItems();

    List<String> getInputViewContent(int cardType);

    /**
     * The phone score in the result reflects only the verification results the presenter has
     * already received.
     */
    RiskInfo getRiskInfo(TsmRpcModels.CardNumSource cardNumSource, String str);

    void initUpTsmAddon();

    void pullPersonData(Bundle bundle);

    void releaseUpTsmAddon();

    void setCardInfo(BankCardInfo bankCardInfo);

    void startRealName(Activity activity, String pageUrl);

    @Override
    void attach(BaseView view);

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
}
