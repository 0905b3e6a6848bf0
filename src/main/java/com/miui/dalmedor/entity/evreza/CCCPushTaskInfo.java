/*
 * Gson envelope for a CCC push: an error code and description alongside the data that holds the
 * tasks. A missing errorCode parses as 0.
 */
package com.miui.dalmedor.entity.evreza;

import com.google.gson.annotations.SerializedName;

public class CCCPushTaskInfo {
    @SerializedName("data")
    private CCCData mData;
    @SerializedName("errorCode")
    private int mErrorCode;
    @SerializedName("errorDesc")
    private String mErrorDesc;

    public int getErrorCode() {
        return this.mErrorCode;
    }

    public String getErrorDesc() {
        return this.mErrorDesc;
    }

    public CCCData getData() {
        return this.mData;
    }
}
