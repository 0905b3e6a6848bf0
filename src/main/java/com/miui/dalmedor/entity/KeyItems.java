/*
 * Response body holding a card number and its added keys, filled by Gson from cardNo and
 * carKeyList; the list stays null when carKeyList is absent.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.List;

public class KeyItems extends BaseResponse {

    @SerializedName("cardNo")
    private String mCardNo;

    @SerializedName("carKeyList")
    private List<KeyItem> mKeyItems;

    public List<KeyItem> getAddedKeyItems() {
        return this.mKeyItems;
    }

    public String getCardNo() {
        return this.mCardNo;
    }

    public void setCardNo(String cardNo) {
        this.mCardNo = cardNo;
    }
}
