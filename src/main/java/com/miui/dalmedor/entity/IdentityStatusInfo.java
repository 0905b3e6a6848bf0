package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * Whether the user's identity has been verified.
 */
public class IdentityStatusInfo extends BaseResponse {
    @SerializedName("verified")
    private boolean mVerified;

    public boolean isVerifiedSuccess() {
        return isSuccess() && mVerified;
    }
}
