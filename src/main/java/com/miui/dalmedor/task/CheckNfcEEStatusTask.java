/*
 * Wraps an NFC secure element status check as an async Task: the helper is built from the context
 * up front and doLoad returns its integer status code.
 */
package com.miui.dalmedor.task;

import android.content.Context;

import com.miui.dalmedor.util.NfcEEStatusCheckHelper;

import miui.util.async.Task;

public class CheckNfcEEStatusTask extends Task<Integer> {

    private NfcEEStatusCheckHelper mNfcEEStatusCheckHelper;

    public CheckNfcEEStatusTask(Context context){
        mNfcEEStatusCheckHelper = new NfcEEStatusCheckHelper(context);
    }
    @Override
    public Integer doLoad() throws Exception {
        return mNfcEEStatusCheckHelper.checkNfcEEStatus();
    }

}
