/*
 * Carries a bank code and card type from a JSON object keyed by the SerializedName annotations,
 * and converts to and from JSON with a new Gson instance on each call.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MipayLoadInfo {
    @SerializedName("bankCode")
    private String mBankCode;
    @SerializedName("cardType")
    private int mCardType;

    public static MipayLoadInfo fromJson(String json) {
        return new Gson().fromJson(json, MipayLoadInfo.class);
    }

    public String getBankCode() {
        return this.mBankCode;
    }

    public int getCardType() {
        return this.mCardType;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
