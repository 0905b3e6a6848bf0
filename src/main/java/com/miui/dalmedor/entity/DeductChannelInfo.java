/*
 * Describes one channel that Gson reads from the name, title and desc keys; after parsing, only
 * the title can be changed, through setTitle.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

public class DeductChannelInfo {
    @SerializedName("name")
    private String mName;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("desc")
    private String mDesc;

    public String getDesc() {
        return this.mDesc;
    }

    public String getName() {
        return this.mName;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
}
