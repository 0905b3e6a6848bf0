/*
 * Keeps all SPI terminal behaviour, including reader eSE1, but reports the I2C terminal type.
 */
package com.dalmedor.smartcard.terminal;

import android.content.Context;

public class I2CSmartMxTerminal extends SPISmartMxTerminal {
    public I2CSmartMxTerminal(Context context) {
        super(context);
        mTerminalType = TerminalType.I2C;
    }
}
