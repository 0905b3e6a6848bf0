/*
 * Abstract base for NFC secure-element terminals that fixes their shared terminal category.
 */
package com.dalmedor.smartcard.terminal;

import android.content.Context;

public abstract class NfcEETerminal extends BaseTerminal {
    protected static final String SE_RESTRICTED = "SERESTRICTED";

    public NfcEETerminal(Context context) {
        super(context);
        mTerminalCategory = "com.miui.dalmedor";
    }
}
