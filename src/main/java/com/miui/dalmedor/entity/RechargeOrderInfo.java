package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One recharge order in the card's recharge record: title, amount (fen), time ("date time") and
 * state. A recharge that is paid but not yet on the card is marked unfinished.
 */
public class RechargeOrderInfo {
    @SerializedName("orderId")
    private String mOrderId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("amount")
    private int mAmount;
    @SerializedName("time")
    private String mTime;
    @SerializedName("statusDesc")
    private String mStatusDesc;
    private boolean mUnfinished;

    public String getOrderId() {
        return mOrderId;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getAmount() {
        return mAmount;
    }

    public String getTime() {
        return mTime;
    }

    public String getStatusDesc() {
        return mStatusDesc;
    }

    public boolean isUnfinished() {
        return mUnfinished;
    }

    public void setUnfinished() {
        mUnfinished = true;
    }
}
