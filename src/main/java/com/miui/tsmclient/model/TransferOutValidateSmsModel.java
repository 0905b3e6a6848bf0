/*
 * Drives SMS verification over HTTP: sendValidateCode asks the server to send a code, and
 * validateSms submits the code back for checking. Each method first cancels its own pending
 * request, so only the newest send and the newest check can report back. Results reach listeners
 * through notifyChanged with a Bundle that holds a result code, 0 on success. On failure the
 * Bundle also holds the server's message.
 */
package com.miui.tsmclient.model;

import android.os.Bundle;

import com.miui.tsmclient.account.TSMAccountManager;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.HttpClient;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.ui.BaseValidateSmsModel;
import com.xiaomi.accountsdk.account.IXiaomiAccountService;

public class TransferOutValidateSmsModel extends BaseValidateSmsModel {
    private final String BIND_XIAOMI_ACCOUNT_SERVICE = "android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE";
    private final String XIAOMI_ACCOUNT_SERVICE = "com.xiaomi.account.action.BIND_XIAOMI_ACCOUNT_SERVICE";
    private final String PACKAGE_XIAOMI_ACCOUNT_SERVICE = "com.xiaomi.account";

    /**
     * Created in onInit and cleared in release.
     */
    private TSMAccountManager mTSMAccountManager;
    /**
     * Replaced with a fresh Bundle on every callback, so it holds only the latest result.
     */
    private Bundle mModelBundle;
    /**
     * Kept so that the next call can cancel this request while it is still in flight; the validate
     * request below is kept for the same reason.
     */
    private SecureRequest<CommonResponseInfo> mSendSmsRequest;
    private SecureRequest<CommonResponseInfo> mValidateSmsRequest;
    private IXiaomiAccountService mMiAccountService;

    @Override
    protected void onInit() {
        super.onInit();
        mTSMAccountManager = new TSMAccountManager();
    }

    @Override
    public void release() {
        mTSMAccountManager = null;
    }

    @Override
    public void sendValidateCode(String type, String cardId, Bundle arg) {
        // Cancelling the old request keeps a late reply to an earlier send from reaching listeners
        // after a newer one.
        if (mSendSmsRequest != null) {
            HttpClient.getInstance(getContext()).cancel(mSendSmsRequest);
        }
        mSendSmsRequest = new SecureRequest<>(1,
                "api/%s/user/sendSms", CommonResponseInfo.class, new ResponseListener<CommonResponseInfo>() {
            @Override
            public void onSuccess(CommonResponseInfo result) {
                mModelBundle = new Bundle();
                mModelBundle.putInt("model_result_code", 0);
                notifyChanged(1, mModelBundle);
            }

            @Override
            public void onFailed(int resultCode, String message, CommonResponseInfo result) {
                mModelBundle = new Bundle();
                mModelBundle.putInt("model_result_code", resultCode);
                mModelBundle.putString("model_result_message", message);
                notifyChanged(1, mModelBundle);
            }
        });
        // The cardId argument is sent as the phone parameter.
        mSendSmsRequest.addParams("type", type).addParams("phone", cardId);
        HttpClient.getInstance(getContext()).enqueue(mSendSmsRequest);
    }

    @Override
    public void validateSms(String cardId, String code) {
        if (mValidateSmsRequest != null) {
            HttpClient.getInstance(getContext()).cancel(mValidateSmsRequest);
        }

        mValidateSmsRequest = new SecureRequest<>(1,
                "api/%s/user/validateSms", CommonResponseInfo.class, new ResponseListener<CommonResponseInfo>() {
            @Override
            public void onSuccess(CommonResponseInfo result) {
                mModelBundle = new Bundle();
                mModelBundle.putInt("model_result_code", 0);
                notifyChanged(2, mModelBundle);
            }

            @Override
            public void onFailed(int resultCode, String message, CommonResponseInfo result) {
                mModelBundle = new Bundle();
                mModelBundle.putInt("model_result_code", resultCode);
                mModelBundle.putString("model_result_message", message);
                notifyChanged(1, mModelBundle);
            }
        });
        // The cardId argument is sent as the phone parameter, paired with the code the user
        // entered.
        mValidateSmsRequest.addParams("phone", cardId).addParams("smsCode", code);
        HttpClient.getInstance(getContext()).enqueue(mValidateSmsRequest);
    }

    /**
     * Left empty: this model keeps no card state.
     */
    @Override
    public void initCard(CardInfo card) {
    }
}
