/*
 * Sends and validates SMS codes through asynchronous POST requests queued on RequestManager,
 * reporting each outcome through sendResult with a Bundle holding "model_result_code" and, on
 * failure, "model_result_message". Each method keeps its latest request in a field and cancels the
 * previous one before queuing a new one. Send outcomes and validation failures are reported with
 * code 1; only a successful validation reports code 2.
 */
package com.miui.dalmedor.model;

import android.os.Bundle;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.tsmclient.ui.CardOperationCallback;

import account.AccountManagerHelper;
import network.RequestManager;
import network.ResultCallback;
import request.GsonRequest;
import response.BaseResponse;

public class SmsCodeModel extends CardOperationCallback {

    private final String bindAction = "android.intent.action.BIND_XIAOMI_ACCOUNT_SERVICE";
    private final String bindComponentAction = "com.xiaomi.account.action.BIND_XIAOMI_ACCOUNT_SERVICE";
    private final String accountPackage = "com.xiaomi.account";
    /**
     * Holds the newest send request so the next call can cancel it.
     */
    private GsonRequest<BaseResponse> sendSmsRequest;
    private GsonRequest<BaseResponse> validateSmsRequest;
    private AccountManagerHelper smsHelper;
    private Bundle resultBundle;

    @Override
    protected void init() {
        super.init();
        smsHelper = new AccountManagerHelper();
    }

    @Override
    public void onSmsCodeSent(String phoneNum, String dialogMsg, Bundle args) {
        // Cancels any earlier send request still held before the field is replaced.
        if (sendSmsRequest != null) {
            RequestManager.getInstance(getContext()).cancel(sendSmsRequest);
        }

        (sendSmsRequest = new GsonRequest<BaseResponse>("POST", "api/%s/user/sendSms", BaseResponse.class,
                new ResultCallback<BaseResponse>() {
                    @Override
                    public void onFailed(int resultCode, String errorMessage, BaseResponse baseResponse) {
                        // A fresh Bundle per callback keeps values from an earlier result out of
                        // this one.
                        resultBundle = new Bundle();
                        resultBundle.putInt("model_result_code", resultCode);
                        resultBundle.putString("model_result_message", errorMessage);
                        sendResult(1, resultBundle);
                    }

                    @Override
                    public void onSuccess(BaseResponse baseResponse) {
                        resultBundle = new Bundle();
                        resultBundle.putInt("model_result_code", 0);
                        // Success carries only code 0, with no message key.
                        sendResult(1, resultBundle);
                    }
                })).addParam("type", phoneNum).addParam("phone", dialogMsg);
        RequestManager.getInstance(getContext()).enqueue(sendSmsRequest);
    }

    @Override
    public void onCardIssued(CardInfo cardInfo) {

    }


    @Override
    public void onValidateSmsResult(String phoneNum, String code) {
        if (validateSmsRequest != null) {
            // Cancels any earlier validation request still held before the field is replaced.
            RequestManager.getInstance(getContext()).cancel(validateSmsRequest);
        }

        (validateSmsRequest = new GsonRequest<BaseResponse>("POST", "api/%s/user/validateSms", BaseResponse.class,
                new ResultCallback<BaseResponse>() {
                    @Override
                    public void onFailed(int resultCode, String errorMessage, BaseResponse baseResponse) {
                        resultBundle = new Bundle();
                        resultBundle.putInt("model_result_code", resultCode);
                        resultBundle.putString("model_result_message", errorMessage);
                        // A failed validation is reported with result code 1, the same code the
                        // send callbacks use.
                        sendResult(1, resultBundle);
                    }

                    @Override
                    public void onSuccess(BaseResponse baseResponse) {
                        resultBundle = new Bundle();
                        resultBundle.putInt("model_result_code", 0);
                        // Only a successful validation reports result code 2, letting the receiver
                        // tell it apart from send outcomes.
                        sendResult(2, resultBundle);
                    }
                })).addParam("phone", phoneNum).addParam("smsCode", code);
        RequestManager.getInstance(getContext()).enqueue(validateSmsRequest);
    }

    @Override
    public void release() {
        // Only drops smsHelper; requests held in the fields are not cancelled here.
        smsHelper = null;
    }
}
