/*
 * Record deserialized by Gson that holds a deduct id, goods and merchant names, and a requestData
 * string kept as raw text; with no setters, its fields are set only through deserialization.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

public class DeductRequestInfo {
    @SerializedName("deductId")
    private String mDeductId;
    @SerializedName("goodsName")
    private String mGoodsName;
    @SerializedName("merchantName")
    private String mMerchantName;
    @SerializedName("requestData")
    private String mRequestData;

    public String getDeductId() {
        return this.mDeductId;
    }

    public String getGoodsName() {
        return this.mGoodsName;
    }

    public String getMerchantName() {
        return this.mMerchantName;
    }

    public String getRequestData() {
        return this.mRequestData;
    }
}
