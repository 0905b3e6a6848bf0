/*
 * Holds display strings filled by Gson from the JSON keys named in the SerializedName annotations.
 * Four getters take a flag that picks the return variant over the normal one, while the succeed,
 * failed, protocol and hint texts have a single form. toString serializes the object back to JSON
 * with Gson.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class TransferOutConfigInfo {
    /**
     * A field stays null when its key is absent from the JSON, and its getter then returns null.
     */
    @SerializedName("title")
    private String mTitle;

    @SerializedName("returnTitle")
    private String mReturnTitle;

    @SerializedName("progressTitle")
    private String mProgressTitle;

    @SerializedName("returnProgressTitle")
    private String mReturnProgressTitle;

    @SerializedName("desc")
    private String mDesc;

    @SerializedName("returnDesc")
    private String mReturnDesc;

    @SerializedName("returnSucceedDesc")
    private String mReturnSucceedDesc;

    @SerializedName("returnFailedDesc")
    private String mReturnFailedDesc;

    @SerializedName("progressDesc")
    private String mProgressDesc;

    @SerializedName("returnProgressDesc")
    private String mReturnProgressDesc;

    @SerializedName("protocolName")
    private String mProtocolName;

    @SerializedName("transferOutHint")
    private String mTransferOutHint;

    /**
     * true picks returnTitle and false picks title; e.g. getTitle(true) with only title in the
     * JSON returns null, with no fallback to the other variant.
     */
    public String getTitle(boolean isReturnTransfer) {
        return isReturnTransfer ? mReturnTitle : mTitle;
    }

    public String getProgressTitle(boolean isReturnTransfer) {
        return isReturnTransfer ? mReturnProgressTitle : mProgressTitle;
    }

    public String getDesc(boolean isReturnTransfer) {
        return isReturnTransfer ? mReturnDesc : mDesc;
    }

    public String getReturnSucceedDesc() {
        return mReturnSucceedDesc;
    }

    public String getReturnFailedDesc() {
        return mReturnFailedDesc;
    }

    public String getProgressDesc(boolean isReturn) {
        return isReturn ? mReturnProgressDesc : mProgressDesc;
    }

    public String getProtocolName() {
        return mProtocolName;
    }

    public String getTransferOutHint() {
        return mTransferOutHint;
    }

    @Override
    public String toString() {
        // Gson leaves out null fields by default, so the output holds only the keys that have
        // values.
        return new Gson().toJson(this);
    }
}
