package com.miui.dalmedor.model;

/**
 * Result-code texts under the name part of the callers use; it is {@link ErrorMessages}.
 */
public final class TsmErrorMessages extends ErrorMessages {
    private TsmErrorMessages() {
    }

    public static String getErrorMsg(android.content.Context context, int code) {
        return getErrorMessage(context, code);
    }

    public static String getErrorMsgOrDefault(android.content.Context context, int code, String message) {
        return getErrorMessage(context, code, message);
    }
}
