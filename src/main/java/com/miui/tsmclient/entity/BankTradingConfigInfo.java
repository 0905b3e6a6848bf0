/*
 * Gson model of a card config entry that says whether the bank trading record feature is
 * available, along with a title and a description.
 */
package com.miui.tsmclient.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class BankTradingConfigInfo {
    public static final String CARD_CONFIG_KEY_BANK_TRADING_RECORD_STATE = "BANK_TRADING_RECORD_STATE";

    /**
     * Defaults to true, so JSON without isAvailable leaves the feature available.
     */
    @SerializedName("isAvailable")
    private boolean mIsAvailable = true;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("desc")
    private String mDesc;

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDesc() {
        return mDesc;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
