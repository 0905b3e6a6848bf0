package com.dalmedor.smartcard.exception;

import java.io.IOException;

/**
 * A failure to reach the secure element. The code tells which: 2 not open, 3 already open,
 * 4 no channel or no service, 5 restricted, 6 no reader, 7 malformed SELECT.
 */
public class NfcEeIOException extends IOException {
    private final int mErrorCode;

    public NfcEeIOException(String message, int errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
