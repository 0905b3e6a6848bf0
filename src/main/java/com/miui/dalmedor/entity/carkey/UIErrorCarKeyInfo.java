/*
 * Represents a failed car key load in the car key list. It carries only an error code, reports
 * itself as an error entry with no name, art or extras, and turns the code into display text when
 * asked.
 */
package com.miui.dalmedor.entity.carkey;

import android.os.Bundle;

import com.miui.dalmedor.model.ErrorMessages;
import com.miui.dalmedor.util.AppEnvironment;

public class UIErrorCarKeyInfo implements IUICarKeyInfo {
    private final int mErrorCode;

    public UIErrorCarKeyInfo(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public String getArt() {
        return null;
    }

    public Bundle getExtra() {
        return null;
    }

    public String getName() {
        return null;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isError() {
        return true;
    }

    public boolean isTraditional() {
        return false;
    }

    /**
     * The text is looked up on each call using the application context from AppEnvironment, not
     * cached when the entry is built.
     */
    public String getErrorMsg() {
        return ErrorMessages.getErrorMessage(AppEnvironment.getContext(), this.mErrorCode, null);
    }

    public boolean isCCC() {
        return false;
    }

    /**
     * Order and type are both -1, unlike the 0, 3 or 4 order values returned by the card entries
     * in this package.
     */
    public int getOrder() {
        return -1;
    }

    public int getType() {
        return -1;
    }
}
