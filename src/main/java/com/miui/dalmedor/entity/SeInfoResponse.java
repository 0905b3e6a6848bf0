/*
 * Models a server response whose "data" object, read by Gson into the nested ResponseData, carries
 * a user id, a seid and a cplc string.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

public class SeInfoResponse extends BaseResponse {

    @SerializedName("data")
    private ResponseData mData;

    public ResponseData getData() {
        return mData;
    }

    public static class ResponseData {
        @SerializedName("userId")
        private String mUserId;
        @SerializedName("seid")
        private String mSeid;
        @SerializedName("cplc")
        private String mCplc;

        /**
         * Returns null for null or empty input without calling Gson; otherwise a new Gson instance
         * maps the userId, seid and cplc keys onto the fields.
         */
        public static ResponseData fromJson(String jsonString) {
            if (TextUtils.isEmpty(jsonString)) {
                return null;
            }
            return new Gson().fromJson(jsonString, ResponseData.class);
        }

        public String getCplc() {
            return mCplc;
        }

        public String getUserId() {
            return mUserId;
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
