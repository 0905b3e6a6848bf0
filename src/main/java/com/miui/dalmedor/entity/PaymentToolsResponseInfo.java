/*
 * Maps a Gson-parsed response whose "data" array becomes a list of cashier entries, each holding
 * display text, icon URLs, a channel string and a raw JSON "entry" object. Each entry's channel
 * string is converted through PayType.getInstance and handed to a factory to find a handler that
 * reports whether that option works on the current device.
 */
package com.miui.dalmedor.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.pay.DranoNexFactory;
import com.miui.dalmedor.pay.PayType;

import response.BaseResponse;

import java.util.List;

import calnerel.CalneRelToolFactory;
import calnerel.CalneRelTool;

public class PaymentToolsResponseInfo extends BaseResponse {
    @SerializedName("data")
    private List<CashierInfo> mCashierList;

    /**
     * The context argument is not read; the list is returned as Gson filled it, so it is null when
     * the response has no "data" key.
     */
    public List<CashierInfo> getCashierList(Context context) {
        return mCashierList;
    }

    public static class CashierInfo {
        @SerializedName("defaultOption")
        private boolean mIsDefault;
        @SerializedName("summary")
        private String mSummary;
        @SerializedName("title")
        private String mTitle;
        @SerializedName("image")
        private String mIconUrl;
        @SerializedName("subImage")
        private String mSubIconUrl;
        @SerializedName("payChannel")
        private String mChannel;
        @SerializedName("entry")
        private JsonObject mEntry;
        @SerializedName("content")
        private String mContent;
        @SerializedName("tag")
        private String mTag;

        /**
         * Null or empty input yields null instead of an exception; malformed non-empty JSON still
         * reaches Gson, which throws on a syntax error.
         */
        public static CashierInfo createFromJson(String json) {
            if (!TextUtils.isEmpty(json)) {
                return new Gson().fromJson(json, CashierInfo.class);
            }
            return null;
        }

        public String getContent() {
            return mContent;
        }

        /**
         * Re-serializes the raw "entry" object as compact JSON text, and returns an empty string
         * rather than null when "entry" was absent.
         */
        public String getEntryString() {
            JsonElement entry = mEntry;
            if (entry != null) {
                return entry.toString();
            }
            return "";
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public String getPayType() {
            return mChannel;
        }

        public String getSubIconUrl() {
            return mSubIconUrl;
        }

        @Deprecated
        public String getSummary() {
            return mSummary;
        }

        public String getTag() {
            return mTag;
        }

        public String getTitle() {
            return mTitle;
        }

        public boolean isDefault() {
            return mIsDefault;
        }

        /**
         * Passes both the channel's PayType and the entry JSON to the factory, and then calls
         * isSupport on whatever handler comes back.
         */
        public boolean isSupport(Context context) {
            return DranoNexFactory.getDranoNex(PayType.getInstance(mChannel),
                    getEntryString()).isSupport(context);
        }

        public boolean isSupportCalneRel(Context context) {
            CalneRelTool signTool = CalneRelToolFactory.create(PayType.getInstance(mChannel));
            // A channel with no tool from the factory counts as unavailable.
            if (signTool == null)
                return false;
            return signTool.isAvailable(context);
        }


        public void setDefault(boolean isDefault) {
            mIsDefault = isDefault;
        }

        @Override
        public String toString() {
            // Gson serializes every field, including the nested entry object, so the result is
            // JSON rather than a readable summary.
            return new Gson().toJson(this);
        }
    }
}
