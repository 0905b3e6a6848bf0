/*
 * Plain mutable holder for the outcome of one repair stage: a success flag, stage name, error
 * message and optional extras, each set and read through matching accessors.
 */
package com.miui.dalmedor.entity;

import android.os.Bundle;

public class RepairStageInfo {

    private boolean mIsSuccess;
    private String mStageName;
    private String mErrorMsg;
    /**
     * Stays null until setExtras is called, so readers must handle a missing bundle.
     */
    private Bundle mExtras = null;

    public boolean isSuccess() {
        return mIsSuccess;
    }

    public String getStageName() {
        return mStageName;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public void setSuccess(boolean isSuccess) {
        this.mIsSuccess = isSuccess;
    }

    public void setStageName(String stage) {
        this.mStageName = stage;
    }

    public void setErrorMsg(String errorMsg) {
        this.mErrorMsg = errorMsg;
    }

    public void setExtras(Bundle extras) {
        this.mExtras = extras;
    }
}
