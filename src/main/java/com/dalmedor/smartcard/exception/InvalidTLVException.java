package com.dalmedor.smartcard.exception;

import java.io.IOException;

/** Bytes that do not hold well-formed BER-TLV (a truncated tag, length or value). */
public class InvalidTLVException extends IOException {
    public InvalidTLVException(String message) {
        super(message);
    }
}
