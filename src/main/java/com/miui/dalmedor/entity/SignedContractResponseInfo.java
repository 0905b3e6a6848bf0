/*
 * Gson response wrapper whose data array becomes a list of SignedContractInfo entries, on top of
 * what BaseResponse declares.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.List;

public class SignedContractResponseInfo extends BaseResponse {
    @SerializedName("data")
    private List<SignedContractInfo> mSignedContractInfo;

    /**
     * Returns null when the JSON has no data key.
     */
    public List<SignedContractInfo> getSignedContractInfo() {
        return this.mSignedContractInfo;
    }
}
