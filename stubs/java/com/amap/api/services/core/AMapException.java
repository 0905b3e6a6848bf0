// Stand-in for the AMap search SDK (com.amap.api.services): search error codes.
package com.amap.api.services.core;

/** Checked, as in the SDK: constructing a search declares it. */
public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
    public static final int CODE_AMAP_INVALID_USER_KEY = 1002;

    private final int errorCode;

    public AMapException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return getMessage();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
