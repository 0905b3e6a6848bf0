package com.miui.dalmedor.entity.doorcardv3;

import com.google.gson.annotations.SerializedName;

/**
 * Whether the user may still start a key calculation for an encrypted door card, and the text to
 * show when the limit is reached.
 */
public class CalTaskData {
    @SerializedName("overLimit")
    private boolean mOverLimit;
    @SerializedName("errorTip")
    private String mErrorTip;

    public boolean isOverLimit() {
        return mOverLimit;
    }

    public String getErrorTip() {
        return mErrorTip;
    }
}
