package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import response.BaseResponse;

/**
 * Where the phone is, as the server locates it: the city, its id, and the AIDs of the transit cards
 * used there.
 */
public class MyPositionInfo extends BaseResponse {
    @SerializedName("city")
    private String mCity;
    @SerializedName("cityId")
    private String mCityId;
    @SerializedName("aids")
    private List<String> mAIds;

    public String getCity() {
        return mCity;
    }

    public String getCityId() {
        return mCityId;
    }

    public List<String> getAIds() {
        return mAIds;
    }
}
