/*
 * Wraps a CalneRelConfigInfo under the JSON key data in a BaseResponse, and counts as successful
 * only when the base check passes and that data was present.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class CalneRelConfigResponseInfo extends BaseResponse {
    @SerializedName("data")
    private CalneRelConfigInfo mCalneRelConfigInfo;

    public CalneRelConfigInfo getCalneRelConfigInfo() {
        return this.mCalneRelConfigInfo;
    }

    @Override
    public boolean isSuccess() {
        return super.isSuccess() && this.mCalneRelConfigInfo != null;
    }
}
