/*
 * Declares the presenter and view for starting a bank card bind. The presenter sets up the add-on,
 * checks basic functions, stores the card, queries and encrypts the PAN and checks real-name
 * identity, and the view receives those results.
 */
package com.miui.tsmclient.presenter;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.model.ServiceResult;

public interface BindBankCardContract {
    interface Presenter extends IPresenter<View> {
        void initUpTsmAddon();

        boolean checkBasicFunction();

        void setCardInfo(BankCardInfo cardInfo);

        void queryPan();

        void encryptPan();

        void checkRealNameIdentity();
    }

    interface View extends IView {
        void onBasicFunctionResult(int upTsmState, String alertTitle, String alertMsg);

        void onQueryPanResult(ServiceResult response);

        void onEncryptDataFail(ServiceResult response);

        void onCheckRealNameIdentityResult(ServiceResult response);
    }
}
