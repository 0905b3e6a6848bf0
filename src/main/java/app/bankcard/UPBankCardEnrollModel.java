/*
 * Enrolls a bank card through DalmeDorServiceManager.enrollUPBankCard, with or without a one-time
 * password. It reports code 60 with the returned card, or 61 with the error code and message. Both
 * public entry points end in enrollUPBankCardWithOtp, which makes a fresh result bundle and hands
 * doEnrollUPBankCard to execute. init creates the service manager and onDestroy releases it.
 */
package app.bankcard;

import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclient.entity.RiskInfo;
import com.miui.dalmedor.model.ModelBase;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.model.DalmeDorServiceManager;
import com.miui.tsmclient.seitsm.TsmRpcModels;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;

public class UPBankCardEnrollModel extends ModelBase {

    private Bundle resultBundle;
    private DalmeDorServiceManager model;

    /**
     * The argument named deviceId is sent under encryptedData, while the deviceId key gets the
     * hashed device id from DeviceUtils.
     */
    private void doEnrollUPBankCard(TsmRpcModels.CardNumSource cardNumSource, String applyChannel, BankCardInfo targetCard,
                                    String deviceId, String otpValue) {
        Bundle params = new Bundle();
        // A logged-in user gets tokenType "00" and extras_key_session_not_finish set to true.
        // Otherwise tokenType is "01" and the flag is left out.
        if (AppEnvironment.isLoggedIn()) {
            params.putString("tokenType", "00");
            params.putBoolean("extras_key_session_not_finish", true);
        } else {
            params.putString("tokenType", "01");
        }
        params.putParcelable("risk_info", RiskInfo.getRiskInfo(cardNumSource));
        params.putString("extra_apply_channel", applyChannel);
        params.putInt("bankCardType", targetCard.mBankCardType);
        params.putString("issuerId", targetCard.mIssuerId);
        params.putString("deviceId", DeviceUtils.getHashedDeviceId(getContext(), null));
        params.putString("encryptedData", deviceId);
        params.putBoolean("isSupportToken2", true);
        // The key is added only for a non-empty value, so both the null from enrollUPBankCard and
        // an empty string leave otpValue out of the request.
        if (!TextUtils.isEmpty(otpValue))
            params.putString("otpValue", otpValue);
        ServiceResult result = this.model.enrollUPBankCard(targetCard, params);
        if (result.isSuccess()) {
            // cardInfo stays null when the data array is missing or empty, and code 60 is still
            // sent with a null enrollUPBankCard entry.
            BankCardInfo cardInfo = null;
            if (result.data != null) {
                if (result.data.length > 0) {
                    cardInfo = (BankCardInfo)result.data[0];
                }
            }
            resultBundle.putParcelable("enrollUPBankCard", cardInfo);
            sendResult(60, resultBundle);
        } else {
            Logger.error("enrollUPBankCard failed! errorCode:" + result.code + ", errorMsg:" + result.message);
            resultBundle.putInt("model_result_code", result.code);
            resultBundle.putString("model_result_message", result.message);
            sendResult(61, resultBundle);
        }
    }

    @Override
    protected void init() {
        super.init();
        model = new DalmeDorServiceManager(getContext());
    }

    @Override
    protected void onDestroy() {
        model.release();
        super.onDestroy();
    }

    public void enrollUPBankCard(final BankCardInfo targetCard, final String applyChannel, final String deviceId, final TsmRpcModels.CardNumSource cardNumSource) {
        // Enrollment without an OTP is the OTP path with a null value.
        enrollUPBankCardWithOtp(targetCard, applyChannel, deviceId, cardNumSource, null);
    }

    public void enrollUPBankCardWithOtp(final BankCardInfo targetCard, final String applyChannel, final String deviceId,
                                        final TsmRpcModels.CardNumSource cardNumSource, final String otpValue) {
        resultBundle = new Bundle();
        execute(() -> UPBankCardEnrollModel.this.doEnrollUPBankCard(cardNumSource, applyChannel, targetCard, deviceId, otpValue));
    }
}
