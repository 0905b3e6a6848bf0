package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * The data the identity verification page is opened with.
 */
public class IdentityVeirifyInfo extends BaseResponse {
    @SerializedName("requestData")
    private String mRequestData;

    public String getRequestData() {
        return mRequestData;
    }
}
