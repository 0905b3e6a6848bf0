/*
 * Binds the SPI terminal behaviour to the reader named eSE2. Preference keys are suffixed with
 * that name, and channels open as logical rather than basic channels.
 */
package com.dalmedor.smartcard.terminal;

import android.content.Context;
import android.se.omapi.Channel;

import java.io.IOException;

public class Ese2SmartMxTerminal extends SPISmartMxTerminal {
    public Ese2SmartMxTerminal(Context context) {
        super(context);
        mTerminalCategory = "com.miui.dalmedor.ese2";
        mTerminalType = TerminalType.SPI_ESE2;
        mTerminalName = "eSE2";
    }

    @Override
    protected String getPrefKey(String key) {
        // For example, key "aid" becomes "aid_eSE2".
        return key + "_" + mTerminalName;
    }

    @Override
    protected synchronized Channel openChannel(byte[] aid) throws IOException {
        return mSession.openLogicalChannel(aid);
    }
}
