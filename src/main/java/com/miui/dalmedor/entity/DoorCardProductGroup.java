package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * The answer to the door-card product list request.
 */
public class DoorCardProductGroup extends BaseResponse {
    @SerializedName("data")
    private DoorCardProductResult mDoorCardProductResult;

    public DoorCardProductResult getDoorCardProductResult() {
        return mDoorCardProductResult;
    }
}
