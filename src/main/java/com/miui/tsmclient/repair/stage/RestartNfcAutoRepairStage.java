/*
 * Restarts NFC by turning the default adapter off and on again through reflective disable and
 * enable calls, waiting five seconds after each. The stage fails when no adapter exists or NFC is
 * still off at the end. isNeedRepair always returns true and is where the adapter is fetched, so
 * it must run before doRepair.
 */
package com.miui.tsmclient.repair.stage;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.miui.tsmclient.R;
import com.miui.dalmedor.entity.RepairStageInfo;
import com.miui.dalmedor.util.LogUtils;
import com.miui.dalmedor.util.ReflectUtil;

public class RestartNfcAutoRepairStage extends AutoRepairStage {

    private NfcAdapter mAdapter;

    public RestartNfcAutoRepairStage(Context context) {
        super(context);
        mStateName = STAGE_RESTART_NFC;
    }


    @Override
    public boolean isNeedRepair() {
        mAdapter = NfcAdapter.getDefaultAdapter(mContext);
        return true;
    }

    @Override
    public RepairStageInfo doRepair() {
        try {
            if (mAdapter == null) {
                throw new NfcRestartException(mContext.getString(R.string.error_nfc_message));
            }
            if (mAdapter.isEnabled()) {
                // If the nfc is on, turn off the nfc first
                ReflectUtil.callObjectMethod(mAdapter, "disable", new Class[]{boolean.class}, false);
                // With NFC already on, the restart takes about ten seconds of blocking sleep in
                // total.
                Thread.sleep(5000);
            }
            if (!mAdapter.isEnabled()) {
                // Turn on the nfc
                ReflectUtil.callObjectMethod(mAdapter, "enable", new Class[0]);
                Thread.sleep(5000);
            }
            if (!mAdapter.isEnabled()) {
                throw new NfcRestartException(mContext.getString(R.string.error_nfc_message));
            }
        } catch (Exception e) {
            // Any exception, including reflection errors and interrupted sleeps, is recorded with
            // its message; a null message is appended as the text "null".
            mErrorMsgBuilder.append(e.getMessage());
            LogUtils.d("RestartNfcAutoRepairStage failed. errorMsg: " + e.getMessage());
            mIsSuccess = false;
        }
        return buildStageInfo();
    }

    private static class NfcRestartException extends Exception {

        NfcRestartException(String errorMsg) {
            super(errorMsg);
        }
    }
}
