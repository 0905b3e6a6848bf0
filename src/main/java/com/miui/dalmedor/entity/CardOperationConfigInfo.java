/*
 * Plain data holder for a title and a description, filled by Gson from the "title" and "desc" keys
 * and printed back as JSON by toString.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class CardOperationConfigInfo {

    @SerializedName("title")
    private String mTitle;

    @SerializedName("desc")
    private String mDesc;

    public String getDesc() {
        return mDesc;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
