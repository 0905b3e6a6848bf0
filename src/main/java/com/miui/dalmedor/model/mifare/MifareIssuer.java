/*
 * Issues Mifare cards automatically, using the stored extras as the issue parameters; success
 * posts message 4 to the fragment's handler, and failure returns the code and message to the
 * activity and finishes the fragment.
 */
package com.miui.dalmedor.model.mifare;

import android.content.Intent;
import android.os.Bundle;

import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.model.Issuer;

public class MifareIssuer extends Issuer<MifareCardInfo> {
    @Override
    public void postIssue(boolean success, int resultCode, String resultMessage) {
        if (success) {
            mFragment.getHandler().sendEmptyMessage(4);
        } else {
            // Report the failure to the calling activity and close the fragment
            Intent intent = new Intent();
            intent.putExtra("result_code", resultCode);
            intent.putExtra("result_msg", resultMessage);
            // Result code 1 marks the failure; the caller reads the details from the two extras.
            mFragment.getActivity().setResult(1, intent);
            mFragment.finish();
        }
    }

    @Override
    protected Bundle buildIssueParams() {
        // The inherited extras are returned unchanged.
        return mExtras;
    }

    @Override
    public boolean shouldAutoIssue() {
        return true;
    }

    @Override
    public void onPreIssueFinished(Intent intent) {

    }
}
