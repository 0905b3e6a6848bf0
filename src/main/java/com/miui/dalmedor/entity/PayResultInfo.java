package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The amounts of a paid QR bank card order (fen).
 */
public class PayResultInfo {
    @SerializedName("transactionAmount")
    private long mTransactionAmount;
    @SerializedName("discountAmount")
    private long mDiscountAmount;

    public long getTransactionAmount() {
        return mTransactionAmount;
    }

    public long getDiscountAmount() {
        return mDiscountAmount;
    }
}
