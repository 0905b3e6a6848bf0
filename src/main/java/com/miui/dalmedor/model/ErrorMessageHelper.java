package com.miui.dalmedor.model;

/**
 * Result-code texts under the name part of the callers use; it is {@link ErrorMessages}.
 */
public final class ErrorMessageHelper extends ErrorMessages {
    private ErrorMessageHelper() {
    }
}
