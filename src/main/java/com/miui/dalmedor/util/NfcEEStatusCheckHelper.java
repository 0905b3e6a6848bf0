package com.miui.dalmedor.util;

import android.content.Context;
import android.nfc.NfcAdapter;

import app.nfc2.NfcOperatorFactory;

/**
 * Checks that the secure element can be reached over NFC: 0 when it can, 306 when the device has
 * no NFC, 308 when NFC (and with it the secure element) is off.
 */
public class NfcEEStatusCheckHelper {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_NFC = 306;
    public static final int STATUS_NFC_DISABLED = 308;

    private final Context context;

    public NfcEEStatusCheckHelper(Context context) {
        this.context = context;
    }

    public int checkNfcEEStatus() {
        if (NfcAdapter.getDefaultAdapter(context) == null) {
            return STATUS_NO_NFC;
        }
        if (!NfcOperatorFactory.getOperation().isEnabled()) {
            return STATUS_NFC_DISABLED;
        }
        return STATUS_OK;
    }
}
