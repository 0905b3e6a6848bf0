/*
 * Routes requests from a BankCardView to a child model, and each model's results back to the view,
 * for SMS validation and bank card binding. onInit picks that model from the request type in the
 * arguments and also subscribes two bank card models in every case. onChildModelChanged then maps
 * each data id and result code from these models to a view call. A result with id 4 stores a
 * readiness code and message, which checkBasicFunction later reads to decide whether the flow may
 * go on.
 */
package com.miui.tsmclient.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.model.SmsCodeModel;
import com.miui.dalmedor.ui.BankCardView;
import com.miui.tsmclient.presenter.BaseTsmPresenter;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import app.bankcard.PayAppletModel;
import app.bankcard.QrBankCardIssueModel;
import app.bankcard.UPBankCardEnrollModel;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public class ValidateSmsPresenter extends BaseTsmPresenter<BankCardView> implements CardIssuePresenter {
    public static final int DATA_ID_SEND_VALIDATE_CODE = 1;
    public static final int DATA_ID_VALIDATE_SMS = 2;
    public static final int DATA_ID_ISSUE_RESULT = 6;
    /**
     * Set only by initModel and stays null when the arguments carry no transfer action; only some
     * forwarding methods check for null before using it.
     */
    CardOperationCallback mModel;
    private ModelType mModelType;
    private PayAppletModel mToken2BindBankCardCommonModel;
    private UPBankCardEnrollModel mToken2BindBankCardEnrollUpBankModel;
    public static final int BASIC_FUNCTION_DOING = 0;
    public static final int BASIC_FUNCTION_READY = 1;
    /**
     * Written by onChildModelChanged and read by checkBasicFunction; atomic and volatile storage
     * make the latest write visible across threads without locking. It starts at DOING, so the
     * check fails until a result with id 4 arrives.
     */
    private AtomicInteger mUpIsInit = new AtomicInteger(BASIC_FUNCTION_DOING);
    private volatile String mUpInitFailedMsg;

    public enum ModelType {
        TRANSFER_OUT,
        BIND_BANK_CARD
    }

    @Override
    protected void onInit() {
        super.onInit();
        Serializable transferType = getArgs().getSerializable("validate_sms_request_type");
        // instanceof already rejects null, so any other serializable value skips model creation.
        if (transferType != null && transferType instanceof ValidateSmsActivity.TransferAction) {
            initModel((ValidateSmsActivity.TransferAction) transferType, getArgs().getParcelable("card_info"));
            subscribe(mModel);
        }
        {
            mToken2BindBankCardCommonModel = new PayAppletModel();
            this.subscribe(mToken2BindBankCardCommonModel);
        }

        {
            mToken2BindBankCardEnrollUpBankModel = new UPBankCardEnrollModel();
            this.subscribe(mToken2BindBankCardEnrollUpBankModel);
        }
    }

    @Override
    protected void onChildModelChanged(int id, Bundle bundle) {
        super.onChildModelChanged(id, bundle);
        // Results that arrive while no view is attached are dropped.
        if (getView() == null) {
            return;
        }
        switch (id) {
            case DATA_ID_SEND_VALIDATE_CODE:
                int result = bundle.getInt("model_result_code");
                if (result == 0) {
                    getView().onBindSuccess();
                } else {
                    getView().showError(result, bundle.getString("model_result_message"));
                }
                break;
            case DATA_ID_VALIDATE_SMS:
                result = bundle.getInt("model_result_code");
                if (result == 0) {
                    getView().showProgress();
                } else {
                    getView().showError(result, bundle.getString("model_result_message"));
                }
                break;
            case DATA_ID_ISSUE_RESULT:
                result = bundle.getInt("model_result_code");
                // Success ends the page with the issued card. Failure is reported through
                // onBindResult as a ServiceResult rather than through showError.
                if (result == 0) {
                    getView().onExitSuccess();
                } else {
                    ServiceResult serviceResult = new ServiceResult(result, bundle.getString("model_result_message"));
                    getView().onBindResult(serviceResult);
                }
                break;
            case 5:
                int resultCode = bundle.getInt("model_result_code");
                if (resultCode == 0) {
                    getView().onFinished();
                } else {
                    getView().showError(resultCode, bundle.getString("model_result_message"));
                }
                break;
            case 4:
                // Stores the raw code; checkBasicFunction treats only 1 as ready, so a code of 0
                // or -2 keeps the flow blocked, and the message is appended to the dialog text.
                mUpIsInit.set(bundle.getInt("model_result_code"));
                mUpInitFailedMsg = bundle.getString("model_result_message");
                break;
            case 60:
                BankCardInfo bankCardInfo = bundle.getParcelable("enrollUPBankCard");
                getView().onCardLoaded(bankCardInfo);
                break;
            case 61:
                getView().showToast(bundle.getInt("model_result_code"), bundle.getString("model_result_message"));
                break;
        }
    }

    public boolean checkBasicFunction() {
        int result = mUpIsInit.get();
        String content = "";
        String title = "";
        // Any code below READY builds the unavailable text; for example, code -2 with message
        // "timeout" gives the generic message, a newline, then "timeout". The dialog call below
        // runs in every case, with blank title and content once ready, and the method returns true
        // only for exactly 1.
        if (result < BASIC_FUNCTION_READY) {
            title = getContext().getString(R.string.alert_title_up_service_unavailable);
            if (TextUtils.isEmpty(mUpInitFailedMsg)) {
                content = getContext().getString(R.string.alert_msg_up_service_unavailable);
            } else {
                content = getContext().getString(R.string.alert_msg_up_service_unavailable) + "\n" + mUpInitFailedMsg;
            }
        }

        getView().showErrorDialog(result, title, content);
        return result == BASIC_FUNCTION_READY;
    }

    @Override
    public void encryptData(String bindOrderId) {
        // Forwards to mModel without a null check, so initModel must have run first.
        mModel.onWarning(bindOrderId);
    }

    @Override
    public void enrollUPBankCard(BankCardInfo bankcardInfo, String upToken, String pan, TsmRpcModels.CardNumSource
            source, String extraData) {
        // Goes to the enroll model, which onInit always creates, so this works without a transfer
        // action.
        mToken2BindBankCardEnrollUpBankModel.enrollUPBankCardWithOtp(bankcardInfo, upToken, pan, source, extraData);
    }

    @Override
    public void bindUpTsmAddon() {
        mModel.onRetry();
    }

    @Override
    public void validateSms(String plain, String encrypted) {
        if (mModel != null) {
            mModel.onValidateSmsResult(plain, encrypted);
        }
    }

    @Override
    public void sendValidateCode(String orderId, String activateId, Bundle extra) {
        if (mModel != null) {
            mModel.onSmsCodeSent(orderId, activateId, extra);
        }
    }

    @Override
    public void issue(CardInfo info, Bundle extra) {
        if (mModel != null) {
            mModel.onCardInfoLoaded(info, extra);
        }
    }

    @Override
    public void initModel(ValidateSmsActivity.TransferAction type, CardInfo card) {
        switch (type) {
            case TRANSFER_OUT:
                mModel = new SmsCodeModel();
                mModelType = ModelType.TRANSFER_OUT;
                break;
            case BIND_BANK_CARD:
                mModel = new QrBankCardIssueModel();
                mModelType = ModelType.BIND_BANK_CARD;
                break;
            default:
                break;
        }
        // After the switch, the given card is passed to whichever model the type selected.
        mModel.onCardIssued(card);
    }

    @Override
    public void release() {
        // The child model is released, the two bank card models are unsubscribed, and then the
        // base release runs.
        if (mModel != null) {
            mModel.release();
        }
        unsubscribe(mToken2BindBankCardCommonModel);
        unsubscribe(mToken2BindBankCardEnrollUpBankModel);
        super.release();
    }

    public ModelType getModelType() {
        // Falls back to TRANSFER_OUT when initModel never set a type.
        return mModelType != null ? mModelType : ModelType.TRANSFER_OUT;
    }
}
