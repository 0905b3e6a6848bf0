/*
 * Turns the result Bundle of a car key pairing into what a result screen shows: the icon, the
 * headline, the description and the detail subtitles. The constructor reads the error code,
 * message, wireless technology and activation flag once. Every getter then works from those
 * fields. An error code of 0 means success, and the exact string "NFC,BLE" marks the
 * multi-technology case.
 */
package com.miui.dalmedor.entity.carkey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.R;

public class CCCCarKeyOPResultStatus implements ICarKeyResultStatus {
    private Context mContext;
    private int errorCode;
    private String errorMsg;
    private String mWirelessType;
    private boolean isActivated;

    public CCCCarKeyOPResultStatus(Context context, Bundle bundle) {
        this.mContext = context;

        // A missing errorCode defaults to -1, so an absent code counts as failure.
        errorCode = bundle.getInt("errorCode", -1);
        errorMsg = bundle.getString("errorMsg");
        // Without wirelessTech the key is treated as NFC only, so the single-technology branches
        // apply.
        mWirelessType = bundle.getString("wirelessTech", "NFC");
        isActivated = bundle.getBoolean("carKeyActivated");
    }

    @Override
    public int getOPType() {
        return isMultiOPType() ? 1 : 0;
    }

    @Override
    public int getResultCode() {
        return 3;
    }

    @Override
    public int getResultIcon() {
        return isSuccess() ? R.drawable.ic_car_key_success : R.drawable.ic_car_key_fail;
    }

    @Override
    public String getResultStatus() {
        // Gives three outcomes: activated success, success that is not yet active, or failure. The
        // activated flag is read only on success.
        return isSuccess()
                ? isActivated()
                    ? mContext.getString(R.string.car_key_pairing_success)
                    : mContext.getString(R.string.car_key_pairing_success_not_active)
                : mContext.getString(R.string.car_key_pairing_failed);
    }

    @Override
    public String getResultDesc() {
        // On failure the raw errorMsg is returned, which is null when the bundle had no message.
        return isSuccess()
                ? isActivated()
                    ? ""
                    : mContext.getString(R.string.car_key_pairing_success_not_active_description)
                : errorMsg;
    }

    @Override
    public Intent getResultIntent() {
        return null;
    }

    @Override
    public String getEngineDetailDesc() {
        return mContext.getString(R.string.car_key_sharing_add_sharing_result_item_engine_subtitle);
    }

    @Override
    public String getLockDetailDesc() {
        return isMultiOPType() ? mContext.getString(R.string.car_key_result_uwb_item_door_subtitle) : mContext.getString(R.string.car_key_sharing_add_sharing_result_item_lock_subtitle);
    }

    @Override
    public boolean isMultiOPType() {
        // This is an exact match, so "BLE,NFC" or "NFC, BLE" counts as a single technology.
        return "NFC,BLE".equals(mWirelessType);
    }

    @Override
    public boolean isActivated() {
        return isActivated;
    }

    @Override
    public boolean isSuccess() {
        return errorCode == 0;
    }

    @Override
    public boolean isSupportedToRetry() {
        // Error codes after which the operation may be retried
        return errorCode == 21024
                || errorCode == 21008
                || errorCode == 21131
                || errorCode == 22030
                || errorCode == 21025
                || errorCode == 21026;
    }
}
