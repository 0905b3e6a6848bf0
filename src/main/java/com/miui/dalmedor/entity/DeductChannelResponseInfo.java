/*
 * Carries a list of DeductChannelInfo under the JSON key data in a BaseResponse; it does not
 * override isSuccess, so success is left to the base check alone.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.List;

public class DeductChannelResponseInfo extends BaseResponse {
    @SerializedName("data")
    private List<DeductChannelInfo> mDeductChannels;

    public List<DeductChannelInfo> getDeductChannels() {
        return this.mDeductChannels;
    }

    public void setDeductChannels(List<DeductChannelInfo> deductChannels) {
        this.mDeductChannels = deductChannels;
    }
}
