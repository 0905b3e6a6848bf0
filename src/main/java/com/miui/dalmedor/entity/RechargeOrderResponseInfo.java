package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import response.BaseResponse;

/**
 * The recharge orders of a card.
 */
public class RechargeOrderResponseInfo extends BaseResponse {
    @SerializedName("data")
    private List<RechargeOrderInfo> mRechargeOrderInfoList;

    /** Null when the response had no orders. */
    public List<RechargeOrderInfo> getRechargeOrderInfoList() {
        return mRechargeOrderInfoList;
    }
}
