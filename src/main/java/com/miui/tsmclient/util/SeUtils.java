package com.miui.tsmclient.util;

import android.content.Context;

import com.miui.dalmedor.util.NfcEEStatusCheckHelper;

/**
 * Whether the secure element can be reached now (the device has NFC and it is on).
 */
public final class SeUtils {
    private SeUtils() {
    }

    public static boolean isSeAvailable(Context context) {
        return new NfcEEStatusCheckHelper(context).checkNfcEEStatus() == NfcEEStatusCheckHelper.STATUS_OK;
    }
}
