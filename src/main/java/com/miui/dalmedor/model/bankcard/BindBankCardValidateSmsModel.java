/*
 * Runs the SMS verification and card-issue steps of a bank-card flow and reports each result to
 * listeners through notifyChanged with a Bundle. initCard must run before the other methods;
 * sendValidateCode and validateSms return early if it has not. For QR cards, bindUpTsmAddon binds
 * the addon. The connection listener then calls initUpEnv, whose callback reports
 * DATA_ID_BIND_UP_TSM_ADDON_RESULT. encryptData stores the addon's cipher in mUPCipherData, and
 * issue attaches that cipher to its request. So encryptData should finish, signalled by
 * DATA_ID_ENCRYPT_DATA_RESULT, before issue is called. Server calls run on a background thread and
 * replace mModelBundle each time.
 */
package com.miui.dalmedor.model.bankcard;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.QrBankCardInfo;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.ui.BaseValidateSmsModel;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.PrefUtils;
import com.unionpay.tsmservice.mi.ITsmCallback;
import com.unionpay.tsmservice.mi.UPTsmAddon;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BindBankCardValidateSmsModel extends BaseValidateSmsModel {
    public static final String KEY_MODEL_RESULT_CODE = "model_result_code";
    public static final String KEY_MODEL_RESULT_MESSAGE = "model_result_msg";
    public static final int DATA_ID_BIND_UP_TSM_ADDON_RESULT = 4;
    public static final int DATA_ID_ENCRYPT_DATA_RESULT = 5;

    private String mUPCipherData;
    private BankCardInfo mCardInfo;
    private UPTsmAddon mUpTsmAddon;
    private Bundle mModelBundle;
    private DalmeDorServiceManager mDalmeDorServiceManager;
    /**
     * Initialisation is started from the connection callback, so init is never requested before
     * the bind has succeeded.
     */
    UPTsmAddon.UPTsmConnectionListener mUpTsmConnectionListener = new UPTsmAddon.UPTsmConnectionListener() {
        @Override
        public void onTsmConnected() {
            LogUtils.i("uptsm addon bind onTsmConnected");
            AnalyticManager.getInstance().recordEvent("bank", "operation_bindUPT_success");
            TSMDataStatInterface.getInstance().recordStringEvent(6, "1");
            try {
                initUpEnv(); //call init after bind success
            } catch (RemoteException e) {
                LogUtils.d("uptsm init error, RemoteException");
                Bundle resultBundle = new Bundle();
                resultBundle.putInt(KEY_MODEL_RESULT_CODE, -1);
                notifyChanged(DATA_ID_BIND_UP_TSM_ADDON_RESULT, resultBundle);
                AnalyticManager.getInstance().recordEvent("bank", "operation_bindUPT_failed");
                TSMDataStatInterface.getInstance().recordStringEvent(9, "-1");
            }
        }

        @Override
        public void onTsmDisconnected() {
            LogUtils.i("uptsm addon bind onTsmDisconnected");
            TSMDataStatInterface.getInstance().recordStringEvent(6, "-1");
        }
    };

    @Override
    protected void onInit() {
        super.onInit();
        // Created here and released in onRelease, so its lifetime follows this model's
        // init/release pair.
        mDalmeDorServiceManager = new DalmeDorServiceManager(getContext());
    }

    @Override
    public void initCard(CardInfo cardInfo) {
        if (cardInfo.isQrBankCard()) {
            // Both branches store into a BankCardInfo field; the QrBankCardInfo cast only checks
            // the runtime type, and it throws if isQrBankCard is true for an object of another
            // class.
            mCardInfo = (QrBankCardInfo) cardInfo;
        } else {
            mCardInfo = (BankCardInfo) cardInfo;
        }
    }

    @Override
    public void onRelease() {
        // mCardInfo is dereferenced, so initCard must have run; for a QR card, bindUpTsmAddon must
        // also have run so that mUpTsmAddon is non-null.
        if (mCardInfo.isQrBankCard()) {
            mUpTsmAddon.removeConnectionListener(mUpTsmConnectionListener);
            mUpTsmAddon.unbind();
        }
        mDalmeDorServiceManager.release();
    }

    @Override
    public void sendValidateCode(String referenceId, String idOrMobile, final Bundle extras) {
        if (mCardInfo == null) return;
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                BaseResponse response;
                // A non-null extras bundle selects the QR variant of the request, and null selects
                // the plain one.
                if (extras != null) {
                    response = mDalmeDorServiceManager.requestVerificationCodeForQr(mCardInfo, extras);
                } else {
                    response = mDalmeDorServiceManager.requestVerificationCode(mCardInfo);
                }
                if (response.isSuccess()) {
                    mModelBundle = new Bundle();
                    mModelBundle.putInt(KEY_MODEL_RESULT_CODE, response.mResultCode);
                    notifyChanged(1, mModelBundle);
                } else {
                    mModelBundle = new Bundle();
                    // Result code 3011 is reported as code 0 with no message, so listeners treat
                    // it like success; any other failure passes the server code and message
                    // through.
                    if (response.mResultCode == 3011) {
                        mModelBundle.putInt(KEY_MODEL_RESULT_CODE, 0);
                    } else {
                        mModelBundle.putInt(KEY_MODEL_RESULT_CODE, response.mResultCode);
                        mModelBundle.putString("model_result_message", response.mMsg);
                    }
                    notifyChanged(1, mModelBundle);
                }
            }
        });
    }

    @Override
    public void validateSms(String referenceId, final String smsCode) {
        if (mCardInfo == null) return;

        runOnBackground(new Runnable() {
            @Override
            public void run() {
                BaseResponse response = mDalmeDorServiceManager.verifyVerificationCode(mCardInfo, smsCode);
                if (response.isSuccess()) {
                    mModelBundle = new Bundle();
                    mModelBundle.putInt(KEY_MODEL_RESULT_CODE, response.mResultCode);
                    notifyChanged(2, mModelBundle);
                } else {
                    mModelBundle = new Bundle();
                    // As in sendValidateCode, 3011 becomes code 0 here; the failure branch
                    // notifies id 1, while success uses id 2.
                    if (response.mResultCode == 3011) {
                        mModelBundle.putInt(KEY_MODEL_RESULT_CODE, 0);
                    } else {
                        mModelBundle.putInt(KEY_MODEL_RESULT_CODE, response.mResultCode);
                        mModelBundle.putString("model_result_message", response.mMsg);
                    }
                    notifyChanged(1, mModelBundle);
                }
            }
        });
    }

    @Override
    public void bindUpTsmAddon() {
        // The shared instance comes from getInstance; the listener is added before bind so the
        // connect callback cannot be missed.
        mUpTsmAddon = UPTsmAddon.getInstance(getContext());
        mUpTsmAddon.addConnectionListener(mUpTsmConnectionListener);
        mUpTsmAddon.bind();
    }

    @Override
    public void issue(final CardInfo cardInfo, final Bundle bundle) {
        // Sends the cipher from the last successful encryptData; if that never ran or failed, the
        // value put here is null.
        bundle.putString("cipher_card_info", mUPCipherData);
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                BaseResponse response = mDalmeDorServiceManager.addCardForNonfcRequest(cardInfo, bundle);
                if (response.isSuccess()) {
                    mModelBundle = new Bundle();
                    // The reference id from the first response datum, which must be a
                    // QrBankCardInfo, is copied into mCardInfo so later steps on this model see
                    // it; the request itself used the cardInfo argument.
                    mCardInfo.mVCReferenceId = ((QrBankCardInfo)(response.mDatas[0])).mVCReferenceId;
                    mModelBundle.putInt(KEY_MODEL_RESULT_CODE, response.mResultCode);
                    notifyChanged(6, mModelBundle);
                } else {
                    LogUtils.d("issue qr bank card fail");
                    mModelBundle = new Bundle();
                    int errorCode = response.mResultCode;
                    mModelBundle.putInt(KEY_MODEL_RESULT_CODE, errorCode);
                    mModelBundle.putString("model_result_message", response.mMsg);
                    notifyChanged(6, mModelBundle);
                }
            }
        });
    }

    private void initUpEnv() throws RemoteException {
        // The start time lets both callbacks report elapsed milliseconds; a callback arriving 350
        // ms after the call records "350".
        final long startTime = System.currentTimeMillis();
        final Map<String, String> params = new HashMap<>();
        final Bundle resultBundle = new Bundle();
        mUpTsmAddon.init(null, new ITsmCallback() {
            @Override
            public void onResult(Bundle bundle) throws RemoteException {
                resultBundle.putInt(KEY_MODEL_RESULT_CODE, 1);
                notifyChanged(DATA_ID_BIND_UP_TSM_ADDON_RESULT, resultBundle);
                LogUtils.i("uptsm init success");
                // The "key_up_inited" preference is set only on success and is never cleared in
                // this class.
                PrefUtils.putBoolean(getContext(), "key_up_inited", true);

                params.put("time", String.valueOf(System.currentTimeMillis() - startTime));
                AnalyticManager.getInstance().recordEvent("bank",
                        "operation_initUpEnv_success", params);
                List<String> listRecord = new ArrayList<>();
                listRecord.add("1");
                listRecord.add(String.valueOf(System.currentTimeMillis() - startTime));
                TSMDataStatInterface.getInstance().recordListEvent(9, listRecord);
            }

            @Override
            public void onError(String code, String msg) throws RemoteException {
                resultBundle.putInt(KEY_MODEL_RESULT_CODE, -1);
                resultBundle.putString(KEY_MODEL_RESULT_MESSAGE, msg);
                notifyChanged(DATA_ID_BIND_UP_TSM_ADDON_RESULT, resultBundle);
                LogUtils.i("uptsm init error , code " + code + ", msg : " + msg);

                params.put("time", String.valueOf(System.currentTimeMillis() - startTime));
                // A code of "10", for example, is recorded as fail_reason "INIT_UP_CODE_10", and
                // the same string is the third list item for stat event 9.
                params.put("fail_reason", "INIT_UP_CODE_" + code);
                AnalyticManager.getInstance().recordEvent("bank",
                        "operation_initUpEnv_failed", params);
                List<String> listRecord = new ArrayList<String>();
                listRecord.add("-1");
                listRecord.add(String.valueOf(System.currentTimeMillis() - startTime));
                listRecord.add("INIT_UP_CODE_" + code);
                TSMDataStatInterface.getInstance().recordListEvent(9, listRecord);

                AnalyticManager.getInstance().bugReport(getContext(), "UPService",startTime);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        });
    }

    @Override
    public void encryptData(String panData) {
        // Runs only for issuer channel 1. Both early returns send no notification, so a caller
        // waiting on DATA_ID_ENCRYPT_DATA_RESULT gets nothing.
        if (mCardInfo.mIssuerChannel != 1) {
            return;
        }

        if (panData == null) {
            return;
        }

        final EncryptDataRequestParams encryptRequestParams = new EncryptDataRequestParams();
        List<String> data = new ArrayList<>();
        data.add(panData);
        encryptRequestParams.setData(data);
        final Bundle resultBundle = new Bundle();
        try {
            mUpTsmAddon.encryptData(encryptRequestParams, new ITsmCallback() {
                @Override
                public void onResult(Bundle bundle) throws RemoteException {
                    EncryptDataResult encryptDataResult = bundle.getParcelable("result");
                    mUPCipherData = encryptDataResult == null ? null
                            : (String) encryptDataResult.getEncryptData().get(0);
                    if (mUPCipherData != null) {
                        LogUtils.d("encrypt data successfully");
                        // Success is signalled with no bundle, while failure sends a bundle with
                        // code -1; listeners can tell them apart by whether a bundle is present.
                        notifyChanged(DATA_ID_ENCRYPT_DATA_RESULT);
                    } else {
                        resultBundle.putInt(KEY_MODEL_RESULT_CODE, -1);
                        notifyChanged(DATA_ID_ENCRYPT_DATA_RESULT, resultBundle);
                    }
                    AnalyticManager.getInstance().recordEvent("bank", "operation_encryptDataUP_success");
                    TSMDataStatInterface.getInstance().recordStringEvent(8, "1");
                }

                @Override
                public void onError(String code, String msg) throws RemoteException {
                    resultBundle.putInt(KEY_MODEL_RESULT_CODE, -1);
                    // Unlike the init failure, this message combines the addon's code and text as
                    // "code, msg".
                    resultBundle.putString(KEY_MODEL_RESULT_MESSAGE, code + ", " + msg);
                    notifyChanged(DATA_ID_ENCRYPT_DATA_RESULT, resultBundle);
                    AnalyticManager.getInstance().recordEvent("bank", "operation_encryptDataUP_failed");
                    TSMDataStatInterface.getInstance().recordStringEvent(8, "-1");
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        } catch (RemoteException e) {
            // The exception is logged and reported as a failed DATA_ID_ENCRYPT_DATA_RESULT.
            LogUtils.e("Remote exception when encrypt data using UP tsm addon", e);
            resultBundle.putInt(KEY_MODEL_RESULT_CODE, -1);
            notifyChanged(DATA_ID_ENCRYPT_DATA_RESULT, resultBundle);
        }
    }
}
