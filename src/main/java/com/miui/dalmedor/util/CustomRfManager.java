/*
 * Holds a process-wide on/off flag for custom RF calibration and forwards RF configuration calls
 * to the NFC operation from NfcOperatorFactory. The flag starts from a stored preference, is
 * refreshed through a server request in checkRfCalibration, and gates setCustomRfConfig; the other
 * calls run regardless of it. The four configuration calls catch any exception, log it, and return
 * 0, false or nothing instead of throwing.
 */
package com.miui.dalmedor.util;

import android.content.Context;

import app.nfc2.NfcOperatorFactory;
import com.miui.dalmedor.entity.CardInfo;
import response.BaseResponse;
import network.RequestManager;
import request.BaseRequest;
import tsm.request.DoorCardCalibrationRequest;

import java.io.IOException;

public class CustomRfManager {
    /**
     * Created once by getInstance with double-checked locking; volatile so a thread that sees it
     * non-null also sees the fully built object.
     */
    private static volatile CustomRfManager instance;
    /**
     * Volatile so a write from checkRfCalibration is seen by later reads on any thread.
     */
    private volatile boolean customRfEnabled;

    private CustomRfManager(Context context) {
        // True only when the stored preference value is exactly 1.
        customRfEnabled = (PreferenceUtils.getInt(context, "card_parameter_calibration")) == 1;
    }

    /**
     * Only the context of the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static CustomRfManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CustomRfManager.class) {
                if (instance == null) {
                    instance = new CustomRfManager(context);
                }
            }
        }
        return instance;
    }

    public int getCustomRfConfig() {
        LogUtil.d("get custom RF config");
        try {
            // 0 is returned when this call throws, and the failure is logged as unsupported.
            return NfcOperatorFactory.getOperation().getCustomRFConfig();
        } catch (Exception e) {
            LogUtil.w("the method of getCustomRFConfig is not supported");
        }
        return 0;
    }

    /**
     * Asks the server only when isNotRequested is true, a network is available and the device
     * reports an Auto_RF feature version above 0. The server result sets the flag and persists it
     * as 1 or 0. In every other case, including an IOException, the flag is returned unchanged.
     * Exceptions other than IOException propagate to the caller.
     */
    public boolean checkRfCalibration(Context context, boolean isNotRequested) {
        if (isNotRequested && NetworkUtils.isNetworkAvailable(context)) {
            try {
                int rfIndex = NfcOperatorFactory.getOperation().getFeatureVersion("Auto_RF");
                if (rfIndex > 0) {
                    // The feature version is sent as its decimal string, so version 3 goes out as
                    // "3".
                    BaseRequest<BaseResponse> request = new DoorCardCalibrationRequest(String.valueOf(rfIndex));
                    RequestManager.getInstance(context).execute(request);
                    if (request.isSuccess()) {
                        customRfEnabled = true;
                        // Persisting keeps the result for later instances, since the constructor
                        // reads this key.
                        PreferenceUtils.putInt(context, "card_parameter_calibration", 1);
                    } else {
                        customRfEnabled = false;
                        PreferenceUtils.putInt(context, "card_parameter_calibration", 0);
                    }
                }
            } catch (IOException e) {
                LogUtil.e("check mifare rf server, ", e);
            }
        }
        return customRfEnabled;
    }

    /**
     * Stores configResult against this card's id; a failure is logged and swallowed.
     */
    public void saveCustomRfConfig(CardInfo cardInfo, int configResult) {
        LogUtil.d("save custom RF config, index: " + configResult);
        try {
            NfcOperatorFactory.getOperation().saveCustomRFConfigResult(cardInfo.getCardId(), configResult);
        } catch (Exception e) {
            LogUtil.w("the method of saveCustomRFConfigResult is not supported");
        }
    }

    public void setCustomRfConfig(CardInfo cardInfo) {
        // Does nothing unless calibration was enabled by the preference or by checkRfCalibration.
        if (customRfEnabled) {
            LogUtil.d("set custom RF config");
            try {
                NfcOperatorFactory.getOperation().setCustomRFConfig(cardInfo.getCardId());
            } catch (Exception e) {
                LogUtil.w("the method of setCustomRFConfig is not supported");
            }
        }
    }

    /**
     * Returns the NFC layer's result, or false when the call throws.
     */
    public boolean setCustomRfIndex(CardInfo cardInfo, int index) {
        LogUtil.d("set custom RF config, index: " + index);
        try {
            return NfcOperatorFactory.getOperation().setCustomRFConfigWithType(cardInfo.getCardId(), index);
        } catch (Exception e) {
            LogUtil.w("the method of setCustomRFConfig is not supported");
        }
        return false;
    }
}
