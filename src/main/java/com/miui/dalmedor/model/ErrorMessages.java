package com.miui.dalmedor.model;

import android.content.Context;
import android.text.TextUtils;

import com.miui.dalmedor.util.ResourceUtils;

/**
 * The text shown for a result code: the message that came with the result when there is one,
 * else the app's text for the code, else the common error text.
 */
public class ErrorMessages {
    public static final int SUCCESS = 0;
    public static final int ERROR_UNKNOWN = -1;
    public static final int ERROR_NETWORK = 2;
    public static final int ERROR_IO = 11;
    public static final int ERROR_INTERRUPTED = 12;
    public static final int ERROR_SERVICE_UNAVAILABLE = 16;
    public static final int ERROR_NFC_DISABLED = 31;
    public static final int ERROR_NFC_NOT_READY = 33;
    public static final int ERROR_INVALID_PARAM = 20000;
    public static final int ERROR_GET_ACCOUNT = 35008;

    protected ErrorMessages() {
    }

    public static boolean isSuccess(int code) {
        return code == SUCCESS;
    }

    public static String getErrorMessage(Context context, int code, String message) {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        return getErrorMessage(context, code);
    }

    /**
     * The app's text for the code, or the common error text for a code it has none for.
     */
    public static String getErrorMessage(Context context, int code) {
        if (context == null) {
            return "";
        }
        String text = ResourceUtils.getStringByName(context, resourceName(code));
        return TextUtils.isEmpty(text) ? ResourceUtils.getStringByName(context, "error_common") : text;
    }

    public static String getMessage(Context context, int code, String message) {
        return getErrorMessage(context, code, message);
    }

    public static String getMessage(Context context, int code) {
        return getErrorMessage(context, code);
    }

    public static String getDisplayMessage(Context context, int code, String message) {
        return getErrorMessage(context, code, message);
    }

    public static String getErrorDesc(Context context, int code) {
        return getErrorMessage(context, code);
    }

    public static String getErrorMessageOrDefault(Context context, int code, String message) {
        return getErrorMessage(context, code, message);
    }

    public static String resolveErrorMessage(Context context, int code, String message) {
        return getErrorMessage(context, code, message);
    }

    public static String resolveErrorText(Context context, int code, String message) {
        return getErrorMessage(context, code, message);
    }

    /**
     * The text with the code after it, e.g. "Network error (2)", so support can tell the case.
     */
    public static String getErrorMessageWithDetail(Context context, int code, String message) {
        return getErrorMessage(context, code, message) + " (" + code + ")";
    }

    private static String resourceName(int code) {
        switch (code) {
            case ERROR_NETWORK:
                return "error_network";
            case ERROR_IO:
                return "error_io_exception";
            case ERROR_INTERRUPTED:
                return "error_interrupted";
            case ERROR_SERVICE_UNAVAILABLE:
                return "service_unavailable";
            case ERROR_NFC_DISABLED:
                return "error_nfc_disabled";
            case ERROR_NFC_NOT_READY:
                return "error_nfc";
            case ERROR_INVALID_PARAM:
                return "error_invalid_param";
            case ERROR_GET_ACCOUNT:
                return "error_get_account";
            default:
                return "error_common";
        }
    }
}
