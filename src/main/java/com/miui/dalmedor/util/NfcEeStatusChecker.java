package com.miui.dalmedor.util;

import android.content.Context;

/**
 * The secure element's NFC status under the name part of the callers use; it is
 * {@link NfcEEStatusCheckHelper}.
 */
public final class NfcEeStatusChecker extends NfcEEStatusCheckHelper {
    public NfcEeStatusChecker(Context context) {
        super(context);
    }

    public int getStatus() {
        return checkNfcEEStatus();
    }
}
