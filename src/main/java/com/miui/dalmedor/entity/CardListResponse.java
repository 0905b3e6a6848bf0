/*
 * Holds the Gson-parsed card list reply, where the "data" array becomes Card entries that each
 * carry an aid and a card name.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.Collections;
import java.util.List;

public class CardListResponse extends BaseResponse {
    @SerializedName("data")
    private List<Card> mInfoList;

    public static class Card {
        @SerializedName("aid")
        private String mAid;

        @SerializedName("cardName")
        private String mCardName;

        public String getAid() {
            return this.mAid;
        }

        public String getCardName() {
            return this.mCardName;
        }
    }

    /**
     * When the reply has no "data" array, this returns an immutable empty list, so callers can
     * loop without a null check.
     */
    public List<Card> getList() {
        return this.mInfoList == null ? Collections.emptyList() : this.mInfoList;
    }

    public boolean isEmpty() {
        if (this.mInfoList == null) {
            return false;
        }
        return this.mInfoList.isEmpty();
    }
}
