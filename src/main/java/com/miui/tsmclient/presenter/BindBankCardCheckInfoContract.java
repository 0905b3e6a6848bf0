/*
 * Declares the presenter and view for the bank card info-check step. The presenter starts add-on
 * setup, line number lookup, encryption, identity binding, phone checks, the bound phone query and
 * enrollment. The view receives each outcome as its own callback.
 */
package com.miui.tsmclient.presenter;

import android.os.Bundle;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.BankCardInputItemInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.List;

public interface BindBankCardCheckInfoContract {

    interface Presenter extends IPresenter<View> {

        void initUpTsmAddon();

        void setCardInfo(BankCardInfo cardInfo);

        void fetchLineNumber();

        List<BankCardInputItemInfo> getInputItems();

        List<String> getInputViewContent(int index);

        void encryptData();

        void encryptTwoElements(String accNum);

        List<String> getEncryptTwoElements();

        void enrollUPCard(Bundle extra);

        /**
         * Returns risk data tagged with how the card number was captured.
         */
        RiskInfo getRiskInfo(TsmRpcModels.CardNumSource captureMethod);

        void bindIdentityInfo();

        void checkUserPhoneNumber(String phoneNumber);

        void getBindCardPhoneNumber();
    }

    interface View extends IView {

        void onUpTsmInitResult(boolean success);

        void onStopInstallCardResult(Bundle data);

        void onGetSimPhoneNumber(List<String> phoneNumberList);

        /**
         * Signals only that the phone number check finished; whether it succeeded is not passed to
         * the view.
         */
        void onCheckPhoneNumComplete();

        void onBindIdentityInfoResult(ServiceResult response);

        void onEncryptDataSuccess();

        void onEncryptDataFail(ServiceResult response);

        void onPullPersonDataSuccess();

        void onEncryptTwoElementsSuccess();

        /**
         * Receives the phone number and the fake PAN that were reported for the bound card.
         */
        void onBindCardPhoneNumberSuccess(String phoneNumber, String fakePan);

        void onBindCardPhoneNumberFailed();
    }
}
