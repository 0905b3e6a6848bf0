package com.miui.tsmclient.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The city a transit card type belongs to.
 */
public class CardCityInfo {
    @SerializedName("cardName")
    private String mCardName;
    @SerializedName("cityId")
    private String mCityId;
    @SerializedName("cityName")
    private String mCityName;
}
