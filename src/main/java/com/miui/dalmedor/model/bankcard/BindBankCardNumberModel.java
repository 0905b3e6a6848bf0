/*
 * Binds a bank card by its card number and reports each step's outcome to listeners through
 * notifyChanged, using a data id and a Bundle. queryPan and checkRealNameIdentity each make one
 * blocking service-manager call on a background thread. encryptPanData first encrypts the card
 * number through mUpTsmAddon, then feeds the cipher into queryPanForQr. Every call replaces
 * mModelBundle with a new Bundle before starting. Results carry "model_result_code": 0 on success,
 * the server's code or -1 on failure, and on most failures a "model_result_message".
 */
package com.miui.dalmedor.model.bankcard;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.miui.dalmedor.analytics.AnalyticManager;
import com.miui.dalmedor.analytics.TSMDataStatInterface;
import com.miui.dalmedor.model.BaseResponse;
import com.miui.dalmedor.util.LogUtils;
import com.unionpay.tsmservice.mi.ITsmCallback;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import java.util.ArrayList;
import java.util.List;

public class BindBankCardNumberModel extends BaseBindBankCardModel {
    public static final int DATA_ID_QUERY_PAN = 11;
    public static final int DATA_ID_QUERY_PAN_FOR_QR = 12;
    public static final int DATA_ID_QUERY_VERIFY_IDENTITY = 13;
    public static final int DATA_ID_ENCRYPT_DATA_FAIL = 14;
    public static final int DATA_ID_BIND_UP_TSM_ADDON_RESULT = 15;
    private static final String ERROR_MSG = ", errorMsg:";

    @Override
    public void initUpTsmAddon() {
        super.initUpTsmAddon();
    }

    @Override
    protected void onUpTsmInitSucceed(final Bundle bundle) {
        // Success and failure both forward the addon's own bundle under the same id, so a listener
        // must read the bundle to tell the two outcomes apart.
        notifyChanged(DATA_ID_BIND_UP_TSM_ADDON_RESULT, bundle);
    }

    @Override
    protected void onUpTsmInitFaileed(final Bundle bundle) {
        notifyChanged(DATA_ID_BIND_UP_TSM_ADDON_RESULT, bundle);
    }

    public void queryPan() {
        final Bundle bundle = new Bundle();
        // mBankCardPan must hold at least six characters, or substring throws; for
        // "1234567890123456" the "bin" value is "123456" and "pan" is the full string.
        bundle.putString("bin", mCardInfo.mBankCardPan.substring(0, 6));
        bundle.putString("pan", mCardInfo.mBankCardPan);
        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                BaseResponse response = mDalmeDorServiceManager.queryPan(mCardInfo, bundle);
                // The outcome is delivered only through notifyChanged on the background thread;
                // queryPan itself returns before the request finishes.
                if (response.isSuccess()) {
                    mModelBundle.putInt("model_result_code", 0);
                    notifyChanged(DATA_ID_QUERY_PAN, mModelBundle);
                    AnalyticManager.getInstance().recordEvent("bank", "operation_queryPan_success");
                    // Stat event 7 records "1" for success and "-1" for failure, the same pair
                    // that queryPanForQr writes.
                    TSMDataStatInterface.getInstance().recordStringEvent(7, "1");
                } else {
                    String msg = "queryPan onFail!";
                    LogUtils.e(msg + " errorCode:" + response.mResultCode + ERROR_MSG + response.mMsg);
                    mModelBundle.putInt("model_result_code", response.mResultCode);
                    mModelBundle.putString("model_result_message", response.mMsg);
                    notifyChanged(DATA_ID_QUERY_PAN, mModelBundle);
                    AnalyticManager.getInstance().recordEvent("bank", "operation_queryPan_failed");
                    TSMDataStatInterface.getInstance().recordStringEvent(7, "-1");
                }
            }
        });
    }

    /**
     * No notification is sent on a successful encryption here; success shows up later as
     * DATA_ID_QUERY_PAN_FOR_QR from the chained queryPanForQr call.
     */
    public void encryptPanData() {
        final EncryptDataRequestParams encryptRequestParams = new EncryptDataRequestParams();
        List<String> data = new ArrayList<>();
        data.add(mCardInfo.mBankCardPan);
        encryptRequestParams.setData(data);
        mModelBundle = new Bundle();
        try {
            // mUpTsmAddon must already be set from the base class's addon setup, since it is
            // dereferenced without a check.
            mUpTsmAddon.encryptData(encryptRequestParams, new ITsmCallback() {
                @Override
                public void onResult(Bundle bundle) throws RemoteException {
                    EncryptDataResult encryptDataResult = bundle.getParcelable("result");
                    // Only the first element of the encrypted list is used, so the addon is
                    // expected to return at least one entry for the single card number sent.
                    String cipherPan = encryptDataResult == null ? null
                            : (String) encryptDataResult.getEncryptData().get(0);
                    if (cipherPan != null) {
                        // queryPanForQr makes a fresh mModelBundle, so the bundle created above is
                        // used only by the failure paths of this method.
                        queryPanForQr(cipherPan);
                    } else {
                        mModelBundle.putInt("model_result_code", -1);
                        notifyChanged(DATA_ID_ENCRYPT_DATA_FAIL, mModelBundle);
                    }
                    // These analytics record success whenever the addon calls onResult, including
                    // when the cipher came back null.
                    AnalyticManager.getInstance().recordEvent("bank", "operation_encryptPanDataUP_success");
                    TSMDataStatInterface.getInstance().recordStringEvent(8, "1");
                }

                @Override
                public void onError(String code, String msg) throws RemoteException {
                    mModelBundle.putInt("model_result_code", -1);
                    // The addon's code and message are joined as "code, msg", for example "E01,
                    // timeout".
                    mModelBundle.putString("model_result_message", code + ", " + msg);
                    notifyChanged(DATA_ID_ENCRYPT_DATA_FAIL, mModelBundle);
                    AnalyticManager.getInstance().recordEvent("bank", "operation_encryptPanDataUP_failed");
                    TSMDataStatInterface.getInstance().recordStringEvent(8, "-1");
                }

                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        } catch (RemoteException e) {
            // The exception is logged and reported as DATA_ID_ENCRYPT_DATA_FAIL with code -1.
            LogUtils.e("Remote exception when encrypt pan using UP tsm addon", e);
            mModelBundle.putInt("model_result_code", -1);
            notifyChanged(DATA_ID_ENCRYPT_DATA_FAIL, mModelBundle);
        }
    }

    public void queryPanForQr(final String cipherPan) {
        final Bundle bundle = new Bundle();
        // Only the ciphertext is sent, under "cipher_pan"; the plain card number does not go into
        // this request bundle.
        bundle.putString("cipher_pan", cipherPan);
        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                BaseResponse response = mDalmeDorServiceManager.queryPanForQr(mCardInfo, bundle);
                if (response.isSuccess()) {
                    mModelBundle.putInt("model_result_code", 0);
                    notifyChanged(DATA_ID_QUERY_PAN_FOR_QR, mModelBundle);
                    AnalyticManager.getInstance().recordEvent("bank", "operation_queryPanForQr_success");
                    TSMDataStatInterface.getInstance().recordStringEvent(7, "1");
                } else {
                    String msg = "queryPanForQr onFail!";
                    LogUtils.e(msg + " errorCode:" + response.mResultCode + ERROR_MSG + response.mMsg);
                    mModelBundle.putInt("model_result_code", response.mResultCode);
                    mModelBundle.putString("model_result_message", response.mMsg);
                    notifyChanged(DATA_ID_QUERY_PAN_FOR_QR, mModelBundle);
                    AnalyticManager.getInstance().recordEvent("bank", "operation_queryPanForQr_failed");
                    TSMDataStatInterface.getInstance().recordStringEvent(7, "-1");
                }
            }
        });

    }

    public void checkRealNameIdentity() {
        mModelBundle = new Bundle();
        runOnBackground(new Runnable() {
            @Override
            public void run() {
                // The response's mDatas is read by position: [0] real name, [1] ID number, [2] an
                // Integer ID type; other types at those positions make the casts throw.
                BaseResponse response = mDalmeDorServiceManager.prepareVerifyIdentity(mCardInfo);
                if (response.isSuccess()) {
                    LogUtils.d("prepareVerifyIdentity success");
                    mModelBundle.putInt("model_result_code", 0);
                    mModelBundle.putString("realname", (String)response.mDatas[0]);
                    mModelBundle.putString("id_card_no", (String)response.mDatas[1]);
                    mModelBundle.putInt("id_card_type", (Integer)response.mDatas[2]);
                    notifyChanged(DATA_ID_QUERY_VERIFY_IDENTITY, mModelBundle);
                } else {
                    String msg = "prepareVerifyIdentity onFail!";
                    LogUtils.e(msg + " errorCode:" + response.mResultCode + ERROR_MSG + response.mMsg);
                    mModelBundle.putInt("model_result_code", response.mResultCode);
                    mModelBundle.putString("model_result_message", response.mMsg);
                    notifyChanged(DATA_ID_QUERY_VERIFY_IDENTITY, mModelBundle);
                }
            }
        });
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // The listener is removed after the base release, so mUpTsmAddon must still be non-null at
        // this point.
        mUpTsmAddon.removeConnectionListener(mUpTsmConnectionListener);
    }
}
