package com.miui.tsmclient.service;

/**
 * A service call of the app failed; the code says how.
 */
public class ServiceException extends Exception {
    private final int errorCode;

    public ServiceException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
