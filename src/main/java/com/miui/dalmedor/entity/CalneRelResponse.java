package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * The state of a deduction agreement the user signs with a payment channel.
 */
public class CalneRelResponse extends BaseResponse {
    public static final String STATUS_SIGNED = "SIGNED";

    @SerializedName("data")
    private CalneRelResponseInfo mData;

    public static class CalneRelResponseInfo {
        @SerializedName("signStatus")
        private String mSignStatus;

        public CalneRelResponseInfo(String signStatus) {
            mSignStatus = signStatus;
        }
    }

    public CalneRelResponse() {
    }

    public CalneRelResponse(CalneRelResponseInfo data) {
        mData = data;
    }

    public boolean isSigned() {
        return mData != null && STATUS_SIGNED.equals(mData.mSignStatus);
    }
}
