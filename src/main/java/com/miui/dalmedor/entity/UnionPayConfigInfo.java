/*
 * A Gson-mapped response that reads one integer from the JSON key allowMaxCount; it stays zero
 * when the key is absent.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class UnionPayConfigInfo extends BaseResponse {
    @SerializedName("allowMaxCount")
    private int mAllowMaxCount;

    public int getAllowMaxCount() {
        return mAllowMaxCount;
    }
}
