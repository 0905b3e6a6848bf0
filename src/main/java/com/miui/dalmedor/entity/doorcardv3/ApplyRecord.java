/*
 * Holds four string fields that Gson fills from the JSON keys named in the annotations; with no
 * setters or explicit constructor, callers read them but cannot set them.
 */
package com.miui.dalmedor.entity.doorcardv3;

import com.google.gson.annotations.SerializedName;

public class ApplyRecord {
    @SerializedName("nextStep")
    private String mNextStep;

    @SerializedName("status")
    private String mStatus;

    @SerializedName("ticket")
    private String mTicket;

    @SerializedName("url")
    private String mUrl;

    public String getNextStep() {
        return mNextStep;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getTicket() {
        return mTicket;
    }

    public String getUrl() {
        return mUrl;
    }
}
