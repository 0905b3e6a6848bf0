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

    /** Declared interruptible, as callers of a blocking status read handle it. */
    public int getStatus() throws InterruptedException {
        return checkNfcEEStatus();
    }
}
