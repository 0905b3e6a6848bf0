/*
 * Drives the card-number step of binding: it prefills identity, looks the card up by PAN, and
 * looks it up by encrypted PAN for QR use. Each request builds a fresh resultBundle, runs a
 * session call inside execute or an encryption through UnionPayTsmManager, and reports through
 * sendResult with one code per request. Success and failure therefore share a code and differ only
 * by model_result_code in the bundle. encryptPanThenQuery chains into queryPanForQr once the PAN
 * is encrypted, and both lookups also log analytics events.
 */
package app.bankcard;

import android.os.Bundle;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.dalmedor.entity.ErrorInfo;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.LogUtil;
import com.unionpay.tsmservice.mi.request.EncryptDataRequestParams;
import com.unionpay.tsmservice.mi.result.EncryptDataResult;

import java.util.ArrayList;
import java.util.List;

import app.bankcard2.UnionPayTsmManager;
import tracking.AnalyticsTracker;
import tracking.TrackingDispatcher;

public class BindBankCardNumberModel extends BaseBankCardModel {

    /**
     * Success reads the result data by position: name at 0, ID number at 1, and ID type at 2 as an
     * Integer. Both outcomes report 13.
     */
    public void prepareVerifyIdentity() {
        resultBundle = new Bundle();
        execute(new Runnable() {
            @Override
            public void run() {
                    ServiceResult result = session.prepareVerifyIdentity(cardInfo);

                    if (result.isSuccess()) {
                        LogUtil.info("prepareVerifyIdentity success");

                        resultBundle.putInt("model_result_code", 0);
                        resultBundle.putString("realname",
                                (String) result.data[0]);
                        resultBundle.putString("id_card_no", (String) result.data[1]);
                        resultBundle.putInt("id_card_type", (Integer) result.data[2]);

                        sendResult(13, resultBundle);
                    } else {
                        LogUtil.error("prepareVerifyIdentity onFail! errorCode:" + result.code + ", errorMsg:"
                                + result.message);

                        resultBundle.putInt("model_result_code", result.code);
                        resultBundle.putString("model_result_message", result.message);

                        sendResult(13, resultBundle);
                    }
            }
        });
    }

    /**
     * Encrypts the bare PAN as a one-entry list. An encryption error or a null result reports 14,
     * while cipher text goes on to queryPanForQr, which reports 12.
     */
    public void encryptPanThenQuery() {
        EncryptDataRequestParams params = new EncryptDataRequestParams();

        List<String> data = new ArrayList<String>();

        data.add(cardInfo.mBankCardPan);

        params.setData(data);

        resultBundle = new Bundle();

        UnionPayTsmManager.getInstance(getContext()).encryptData(params, new UnionPayTsmManager.ResultCallback() {
            @Override
            public void onError(String errorCode, String errorDesc) {
                resultBundle.putInt("model_result_code", -1);
                resultBundle.putString("model_result_message", errorCode + ", " + errorDesc);

                sendResult(14, resultBundle);
            }

            @Override
            public void onResult(Bundle data) {
                EncryptDataResult result = data.getParcelable("result");
                // Only the first encrypted entry is passed on; it is kept local and is not stored
                // in the cipherPan field.
                String cipherPan = result == null ? null : result.getEncryptData().get(0);
                if (cipherPan != null) {
                    queryPanForQr(cipherPan);
                } else {
                    resultBundle.putInt("model_result_code", -1);

                    sendResult(14, resultBundle);
                }
            }
        });
    }

    /**
     * Looks the card up without the support flag, so the request carries only bin and pan.
     */
    public void queryPanDefault() {
        queryPan(null);
    }

    /**
     * Sends the first six PAN characters as bin along with the full PAN. The PAN must hold at
     * least six characters, or substring throws before any request is queued.
     */
    public void queryPan(final Bundle extra) {
        final Bundle params = new Bundle();

        params.putString("bin", cardInfo.mBankCardPan.substring(0, 6));
        params.putString("pan", cardInfo.mBankCardPan);
        // The flag is copied only when extra is given, and it defaults to false if extra lacks the
        // key.
        if (extra != null) {
            params.putBoolean("isSupportToken2",
                    extra.getBoolean("isSupportToken2", false));
        }

        resultBundle = new Bundle();
        execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.info("BindBankCardNumberModel queryPan run");
                ServiceResult result = session.queryPan(cardInfo, params);
                if (result.isSuccess()) {
                    LogUtil.info("BindBankCardNumberModel queryPan isSuccess");
                    BankCardInfo info;
                    Object[] data = result.data;
                    // A success without data still reports a card, an empty BankCardInfo, so the
                    // listener always finds card_info.
                    if (data != null && data.length > 0) {
                        info = (BankCardInfo) result.data[0];
                    } else {
                        info = new BankCardInfo();
                    }
                    resultBundle.putInt("model_result_code", 0);
                    resultBundle.putParcelable("card_info", info);

                    sendResult(11, resultBundle);

                    // The event name formats to operation_queryPan_success; the tag report pairs 7
                    // with 1 here and with -1 on failure.
                    AnalyticsTracker.getInstance().trackEvent("bank",
                            String.format("operation_%s_success", "queryPan"));
                    TrackingDispatcher
                            .getInstance()
                            .reportEventWithTag(
                                    7,
                                    "1"
                            );
                } else {
                    LogUtil.error("queryPan onFail! errorCode:" + result.code + ", errorMsg:"
                            + result.message);

                    resultBundle.putInt("model_result_code", result.code);
                    resultBundle.putString("model_result_message", result.message);
                    // Adds the ErrorInfo from the first data slot when one is present, otherwise
                    // null.
                    resultBundle.putParcelable("model_result_error_info",
                            result.data != null && result.data.length > 0
                                    ? (ErrorInfo) result.data[0] : null);

                    sendResult(11, resultBundle);

                    AnalyticsTracker.getInstance().trackEvent("bank",
                            String.format("operation_%s_failed", "queryPan"));
                    TrackingDispatcher
                            .getInstance()
                            .reportEventWithTag(
                                    7,
                                    "-1"
                            );
                }
            }
        });
    }

    /**
     * Sends the cipher under cipher_pan. Success and failure both report 12, with the same
     * analytics pattern as queryPan under the queryPanForQr name.
     */
    public void queryPanForQr(String cipherPan) {
        Bundle params = new Bundle();

        params.putString("cipher_pan", cipherPan);

        resultBundle = new Bundle();
        execute(new Runnable() {
            @Override
            public void run() {
                ServiceResult result = session.queryPanForQr(cardInfo, params);

                if (result.isSuccess()) {
                    resultBundle.putInt("model_result_code", 0);

                    sendResult(12, resultBundle);

                    AnalyticsTracker.getInstance().trackEvent("bank",
                            String.format("operation_%s_success", "queryPanForQr"));
                    TrackingDispatcher
                            .getInstance()
                            .reportEventWithTag(
                                    7,
                                    "1"
                            );
                } else {
                    LogUtil.error("queryPanForQr onFail! errorCode:" + result.code + ", errorMsg:"
                            + result.message);

                    resultBundle.putInt("model_result_code", result.code);
                    resultBundle.putString("model_result_message", result.message);

                    sendResult(12, resultBundle);

                    AnalyticsTracker.getInstance().trackEvent("bank",
                            String.format("operation_%s_failed", "queryPanForQr"));
                    TrackingDispatcher
                            .getInstance()
                            .reportEventWithTag(
                                    7,
                                    "-1"
                            );
                }
            }
        });
    }

    /**
     * Init success and init failure both report 15, so the listener tells them apart only by the
     * bundle the base class passes in.
     */
    @Override
    protected void onInitSuccess(Bundle resultBundle) {
        sendResult(15, resultBundle);
    }

    @Override
    protected void onInitError(Bundle resultBundle) {
        sendResult(15, resultBundle);
    }

    /**
     * Only delegates to the base addon setup; unlike UpCardModel, it starts no applet preparation
     * afterwards.
     */
    @Override
    public void initUpTsmAddon() {
        super.initUpTsmAddon();
    }
}
