/*
 * Checks through the TSM client SDK whether the bank card service is available and turns the
 * returned Bundle into a ServiceResult for the caller.
 */
package com.miui.dalmedor.task;

import android.content.Context;
import android.os.Bundle;

import com.miui.tsmclient.model.ServiceResult;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclientsdk.MiTsmManager;

import miui.util.async.Task;

public class PrepareMipayTask extends Task<ServiceResult> {

    private Context mContext;

    public PrepareMipayTask(Context context) {
        this.mContext = context;
    }

    @Override
    public ServiceResult doLoad() throws Exception {
        return checkBankServiceAvailable();
    }

    private ServiceResult checkBankServiceAvailable() {
        LogUtils.d("check bank service availability");
        // Any exception from the SDK call, including a null Bundle, leaves this -2 default; a
        // Bundle without key_result_code yields code -1 instead.
        ServiceResult response = new ServiceResult(-2);

        try {
            Bundle extras = MiTsmManager.getInstance().isBankCardAvailable(mContext).getResult();
            response = new ServiceResult(extras.getInt("key_result_code", -1), extras.getString("key_result_msg"));
        } catch (Exception e) {
            LogUtils.e("checkBankServiceAvailable failed", e);
        }

        return response;
    }
}
