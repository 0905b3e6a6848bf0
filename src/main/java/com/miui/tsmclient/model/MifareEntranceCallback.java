/*
 * Issue-process callback for Mifare entrance cards that reports the outcome as a bundle to the
 * result handler. Success asks for handler message 4; failure asks for an intent carrying the card
 * type, error code and description.
 */
package com.miui.tsmclient.model;

import com.miui.dalmedor.model.IssueProcess;
import android.content.Intent;
import android.os.Bundle;

public class MifareEntranceCallback extends IssueProcess {
    @Override
    public boolean isSupported() {
        // Always supported, and new intents are ignored.
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public Bundle getResultBundle() {
        return this.resultBundle;
    }

    @Override
    public void reportResult(boolean result, int errorCode, String errorMsg) {
        Bundle issueInfoBundle = new Bundle();
        if (result) {
            issueInfoBundle.putString("execution_operation", "handler");
            issueInfoBundle.putInt("what", 4);
        } else {
            issueInfoBundle.putString("execution_operation", "intent");
            issueInfoBundle.putString("type", "MIFARE_ENTRANCE");
            issueInfoBundle.putInt("error_code", errorCode);
            issueInfoBundle.putString("error_desc", errorMsg);
        }
        resultHandler.dispatch(issueInfoBundle);
    }
}
