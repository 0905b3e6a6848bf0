/*
 * Holds a configuration record that Gson fills from JSON, each field bound to the key in its
 * SerializedName annotation; there are only getters, so values come solely from deserialization.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalneRelConfigInfo {
    @SerializedName("deductChannels")
    private String[] mDeductChannels;
    @SerializedName("merchantName")
    private String mMerchantName;
    @SerializedName("protocol")
    private VersionControlInfo mDeductProtocol;
    @SerializedName("fees")
    private List<DeductFeeInfo> mFees;
    /**
     * Gson leaves this primitive at 0 when the threshold key is absent.
     */
    @SerializedName("threshold")
    private int mThreshold;

    public String[] getDeductChannels() {
        return this.mDeductChannels;
    }

    public VersionControlInfo getDeductProtocol() {
        return this.mDeductProtocol;
    }

    public List<DeductFeeInfo> getFees() {
        return this.mFees;
    }

    public String getMerchantName() {
        return this.mMerchantName;
    }

    public int getThreshold() {
        return this.mThreshold;
    }
}
