/*
 * Collects device, card and payment details about a card swipe into a write-only record whose only
 * output is the JSON produced by toString.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class SwipeCardErrorInfo {
    /**
     * All values, including status and location, are kept as strings, so callers format them
     * before setting.
     */
    @SerializedName("cardType")
    private String mCardType;
    @SerializedName("cplc")
    private String mCplc;
    @SerializedName("deviceModel")
    private String mDeviceModel;
    @SerializedName("hyperOSVersion")
    private String mHyperOSVersion;
    @SerializedName("location")
    private String mLocation;
    @SerializedName("miuiRomType")
    private String mMiuiRomType;
    @SerializedName("miuiSystemVersion")
    private String mMiuiSystemVersion;
    @SerializedName("payStatus")
    private String mPayStatus;
    @SerializedName("romType")
    private String mRomType;
    @SerializedName("swipeWay")
    private String mSwipeWay;

    /**
     * There are no getters; a value set here only leaves the object through toString.
     */
    public void setMiuiSystemVersion(String str) {
        this.mMiuiSystemVersion = str;
    }

    public void setCardType(String str) {
        this.mCardType = str;
    }

    public void setCplc(String str) {
        this.mCplc = str;
    }

    public void setDeviceModel(String str) {
        this.mDeviceModel = str;
    }

    public void setHyperOSVersion(String str) {
        this.mHyperOSVersion = str;
    }

    public void setLocation(String str) {
        this.mLocation = str;
    }

    public void setMiuiRomType(String str) {
        this.mMiuiRomType = str;
    }

    public void setPayStatus(String str) {
        this.mPayStatus = str;
    }

    public void setRomType(String str) {
        this.mRomType = str;
    }

    public void setSwipeWay(String str) {
        this.mSwipeWay = str;
    }

    @Override
    public String toString() {
        // Gson drops null fields by default, so a setter that was never called produces no key
        // rather than a null entry.
        return new Gson().toJson(this);
    }
}
