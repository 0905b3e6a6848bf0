package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * The details of one door-card product.
 */
public class DoorCardProductResponseInfo extends BaseResponse {
    @SerializedName("data")
    private DoorCardProduct mDoorCardProduct;

    public DoorCardProduct getDoorCardProduct() {
        return mDoorCardProduct;
    }
}
