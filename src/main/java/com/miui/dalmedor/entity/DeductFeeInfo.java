/*
 * Holds one fee entry deserialized by Gson: amounts and ids as ints, texts in three description
 * variants, a time window as strings, and suggested and valid flags. toString and fromJson both
 * use a fresh Gson with the same SerializedName keys, so the output of toString can be passed back
 * to fromJson to rebuild the same field values.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class DeductFeeInfo {
    /**
     * Missing int keys deserialize as 0 and missing booleans as false, so an absent valid key
     * reads as not valid.
     */
    @SerializedName("amount")
    private int mAmount;
    @SerializedName("descChs")
    private String mDescChs;
    @SerializedName("descCht")
    private String mDescCht;
    @SerializedName("descEn")
    private String mDescEn;
    /**
     * Start and end times stay as raw strings; this class does no parsing or range check on them.
     */
    @SerializedName("endTime")
    private String mEndTime;
    @SerializedName("priority")
    private int mPriority;
    @SerializedName("rechargeFee")
    private int mRechargeFee;
    @SerializedName("startTime")
    private String mStartTime;
    @SerializedName("actionType")
    private String mActionType;
    @SerializedName("configId")
    private int mConfigId;
    @SerializedName("displayFee")
    private int mDisplayFee;
    @SerializedName("feeId")
    private String mFeeId;
    @SerializedName("feeType")
    private int mFeeType;
    @SerializedName("id")
    private int mId;
    @SerializedName("payFee")
    private int mPayFee;
    @SerializedName("productName")
    private String mProductName;
    @SerializedName("suggested")
    private boolean mSuggested;
    @SerializedName("valid")
    private boolean mValid;

    public String getActionType() {
        return this.mActionType;
    }

    public int getAmount() {
        return this.mAmount;
    }

    public int getConfigId() {
        return this.mConfigId;
    }

    public String getDescChs() {
        return this.mDescChs;
    }

    public String getDescCht() {
        return this.mDescCht;
    }

    public String getDescEn() {
        return this.mDescEn;
    }

    public int getDisplayFee() {
        return this.mDisplayFee;
    }

    public String getEndTime() {
        return this.mEndTime;
    }

    public String getFeeId() {
        return this.mFeeId;
    }

    public int getFeeType() {
        return this.mFeeType;
    }

    public int getId() {
        return this.mId;
    }

    public int getPayFee() {
        return this.mPayFee;
    }

    public int getPriority() {
        return this.mPriority;
    }

    public String getProductName() {
        return this.mProductName;
    }

    public int getRechargeFee() {
        return this.mRechargeFee;
    }

    public String getStartTime() {
        return this.mStartTime;
    }

    public boolean isSuggested() {
        return this.mSuggested;
    }

    public boolean ismValid() {
        return this.mValid;
    }

    /**
     * Serializes every non-null field under its JSON key; null string fields are left out under
     * Gson's default settings.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Gson.fromJson returns null for null or empty input and throws JsonSyntaxException on
     * malformed JSON.
     */
    public static DeductFeeInfo fromJson(String json) {
        return new Gson().fromJson(json, DeductFeeInfo.class);
    }
}
