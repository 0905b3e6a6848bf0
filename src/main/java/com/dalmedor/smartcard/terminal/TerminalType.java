package com.dalmedor.smartcard.terminal;

/** Which secure element a terminal reaches. */
public enum TerminalType {
    /** The embedded element on the SPI bus (reader "eSE1"). */
    SPI,
    /** The embedded element on the I2C bus (reader "eSE1"). */
    I2C,
    /** The second embedded element (reader "eSE2"). */
    SPI_ESE2,
    /** The digital-currency applet's terminal on the embedded element. */
    DECP
}
