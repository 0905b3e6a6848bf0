/*
 * Holds the bank channel data, bank code, card type, mobile and pan read from a JSON object whose
 * keys are given by the SerializedName annotations, and writes the same fields back out through
 * Gson.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MipayAddInfo {
    @SerializedName("bankChannelData")
    private String mBankChannelData;
    @SerializedName("bankCode")
    private String mBankCode;
    /**
     * Gson leaves this at 0 when the JSON has no cardType key, since it has no default of its own.
     */
    @SerializedName("cardType")
    private int mCardType;
    @SerializedName("mobile")
    private String mMobile;
    @SerializedName("pan")
    private String mPan;

    public static MipayAddInfo fromJson(String json) {
        return new Gson().fromJson(json, MipayAddInfo.class);
    }

    public String getBankChannelData() {
        return this.mBankChannelData;
    }

    public String getBankCode() {
        return this.mBankCode;
    }

    public int getCardType() {
        return this.mCardType;
    }

    public String getMobile() {
        return this.mMobile;
    }

    public String getPan() {
        return this.mPan;
    }

    public String toJson() {
        return new Gson().toJson(this);
    }
}
