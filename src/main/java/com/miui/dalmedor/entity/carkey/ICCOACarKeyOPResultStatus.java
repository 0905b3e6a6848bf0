/*
 * Builds the result-screen values for a car key operation from a result Bundle, covering both
 * adding a key and sharing one. The constructor splits the comma-separated wireless list and
 * records whether the operation was CAR_KEY_SHARE. The status and description getters branch on
 * that share flag first and on the error code second. getResultIntent packs either the returned
 * data parcelable or the error code and message into an Intent. getResultCode maps success to
 * 20103 and failure to 20102.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.dalmedor.R;
import com.miui.dalmedor.evreza.iccoa2.api.EvreZaData;

import java.util.Arrays;
import java.util.List;

public class ICCOACarKeyOPResultStatus implements ICarKeyResultStatus {
    private Context mContext;
    private boolean isShare;
    private List<String> mWirelessType;
    private int errorCode;
    private String errorMsg;
    private final int mSourceType;
    private EvreZaData mEvreZaData;

    public ICCOACarKeyOPResultStatus(Context context, Bundle bundle) {
        mContext = context;
        // A missing errorCode defaults to -1, which counts as failure.
        errorCode = bundle.getInt("errorCode", -1);
        errorMsg = bundle.getString("errorMsg", "");
        mEvreZaData = bundle.getParcelable("data");
        // "NFC,BLE" becomes [NFC, BLE], and a missing value gives [NFC]. Splitting always yields
        // at least one element, so get(0) below has something to read.
        mWirelessType = Arrays.asList(bundle.getString("wirelessTech", "NFC").split(","));
        isShare = TextUtils.equals(bundle.getString("operation"), "CAR_KEY_SHARE");
        mSourceType = bundle.getInt("sourceType");
    }

    @Override
    public String getEngineDetailDesc() {
        String desc;
        // Two or more technologies get the combined text. A single entry picks its own text, and
        // an unknown name such as "UWB" gives an empty string.
        if (mWirelessType.size() > 1) {
            desc = mContext.getString(R.string.iccoa_op_result_success_item_engine_nfc_ble);
            return desc;
        } else {
            switch (mWirelessType.get(0)) {
                case "NFC" :
                    desc = mContext.getString(R.string.iccoa_op_result_success_item_engine_nfc);
                    break;
                case "BLE" :
                    desc = mContext.getString(R.string.iccoa_op_result_success_item_engine_ble);
                    break;
                default:
                    desc = "";
            }
        }
        return desc;
    }

    @Override
    public String getLockDetailDesc() {
        String desc;
        if (mWirelessType.size() > 1) {
            desc = mContext.getString(R.string.iccoa_op_result_success_item_door_nfc_ble);
            return desc;
        } else {
            switch (mWirelessType.get(0)) {
                case "NFC" :
                    desc = mContext.getString(R.string.iccoa_op_result_success_item_door_nfc);
                    break;
                case "BLE" :
                    desc = mContext.getString(R.string.iccoa_op_result_success_item_door_ble);
                    break;
                default:
                    desc = "";
            }
        }
        return desc;
    }

    @Override
    public int getOPType() {
        return 0;
    }

    @Override
    public int getResultCode() {
        return errorCode == 0 ? 20103 : 20102;
    }

    @Override
    public int getResultIcon() {
        return isSuccess() ? R.drawable.ic_car_key_success : R.drawable.ic_car_key_fail;
    }

    @Override
    public String getResultStatus() {
        if (isShare) {
            return isSuccess() ? mContext
                    .getString(R.string.car_key_sharing_add_sharing_result_success) : mContext
                    .getString(R.string.car_key_sharing_add_sharing_result_fail);
        }
        return isSuccess()
                ? mContext.getString(R.string.iccoa_op_result_success)
                : isSupportedToRetry() ?
                        mContext.getString(R.string.iccoa_op_result_ble_connect_problem)
                        : mContext.getString(R.string.iccoa_op_result_fail);
    }

    @Override
    public String getResultDesc() {
        if (isShare) {
            // For a failed share with error 35007, the stored errorMsg is overwritten with a
            // localized message. Later reads, including getResultIntent, then see the replaced
            // text.
            if (!isSuccess() && errorCode == 35007) {
                errorMsg = mContext.getString(R.string.iccoa_share_device_nfc);
            }
            return errorMsg;
        }
        return isSuccess()
                ? ""
                : isSupportedToRetry()
                        ? mContext.getString(R.string.iccoa_op_result_ble_connect_problem)
                        : errorMsg;
    }

    @Override
    public Intent getResultIntent() {
        Intent intent = new Intent();
        // On success the error code is written as 0 and the data parcelable is attached; it is
        // null if the bundle had none. The message extra is left out.
        if (isSuccess()) {
            intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_CODE", 0);
            intent.putExtra("EXTRA_DIGITAL_KEY_DATA", mEvreZaData);
        } else {
            intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_CODE", errorCode);
            intent.putExtra("EXTRA_DIGITAL_KEY_ERROR_MESSAGE", errorMsg);
        }
        return intent;
    }

    @Override
    public boolean isBackCarKeyListActivity() {
        // Only share results go back to the key list, and not when sourceType is 4. A missing
        // sourceType reads as 0.
        return isShare && mSourceType != 4;
    }

    @Override
    public boolean isMultiOPType() {
        return false;
    }

    @Override
    public boolean isSuccess() {
        return errorCode == 0;
    }

    @Override
    public boolean isSupportedToRetry() {
        return false;
    }
}
