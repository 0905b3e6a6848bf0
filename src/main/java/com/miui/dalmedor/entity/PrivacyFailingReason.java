/*
 * Gson-mapped failure reason holding a title, a description read from the JSON key "desp", and a
 * URL, exposed only through getters.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

public class PrivacyFailingReason {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("desp")
    private String mDesc;

    @SerializedName("url")
    private String mUrl;

    public String getReasonDesc() {
        return mDesc;
    }

    public String getReasonTitle() {
        return mTitle;
    }

    public String getReasonUrl() {
        return mUrl;
    }
}
