/*
 * Pairs a view and a presenter for SMS validation: the presenter encrypts data, sends and checks
 * codes, and issues the card, reporting each outcome through a matching View callback.
 */
package com.miui.tsmclient.ui;

import android.os.Bundle;

import com.miui.tsmclient.common.mvp.IPresenter;
import com.miui.tsmclient.common.mvp.IView;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.model.ServiceResult;

public class ValidateSmsContract {

    /**
     * Errors arrive as a code and message, while issue failure carries the whole ServiceResult.
     */
    interface View extends IView {
        void onError(int errorCode, String errorMsg);

        void onEncryptDataSuccess();

        void onBasicFunctionResult(int requestCode, String resultCode, String data);

        void onValidateSmsSuccess();

        void onSendValidateCodeSuccess();

        void issueCardSuccess();

        void issueCardFail(ServiceResult response);
    }

    interface Presenter extends IPresenter<View> {
        void initModel(ValidateSmsActivity.TransferAction type, CardInfo info);

        void encryptData(String certType);

        void validateSms(String certType, String code);

        void sendValidateCode(String certType, String cardSectionId, Bundle bundle);

        void issue(CardInfo info, Bundle extra);

        void bindUpTsmAddon();
    }
}
