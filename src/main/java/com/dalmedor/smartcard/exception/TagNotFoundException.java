package com.dalmedor.smartcard.exception;

/** A TLV value holds no object under the tag looked for. */
public class TagNotFoundException extends RuntimeException {
    public TagNotFoundException(String message) {
        super(message);
    }
}
