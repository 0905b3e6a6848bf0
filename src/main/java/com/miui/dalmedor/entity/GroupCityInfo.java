/*
 * Response whose JSON "data" object Gson maps into lists of CityInfo keyed by string.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.List;
import java.util.Map;

public class GroupCityInfo extends BaseResponse {
    @SerializedName("data")
    private Map<String, List<CityInfo>> mGroupCityInfo;

    public Map<String, List<CityInfo>> getGroupCityInfo() {
        return this.mGroupCityInfo;
    }
}
