package com.miui.dalmedor.model;

/**
 * Result-code texts under the name part of the callers use; it is {@link ErrorMessages}.
 */
public final class ErrorCode extends ErrorMessages {
    private ErrorCode() {
    }

    public static String getErrorText(android.content.Context context, int code, String message) {
        return getErrorMessage(context, code, message);
    }
}
