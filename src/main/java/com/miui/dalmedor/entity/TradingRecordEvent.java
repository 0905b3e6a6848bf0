/*
 * Holds a string map of extra values and converts it to and from JSON with Gson; the field has no
 * SerializedName, so its JSON key is mExtra, and fromJson returns null for null or empty input.
 */
package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

public class TradingRecordEvent {
    private Map<String, String> mExtra;

    public TradingRecordEvent(Map<String,String> extra){
        mExtra = extra;
    }

    public static TradingRecordEvent fromJson(String json) {
        if (TextUtils.isEmpty(json))
            return null;
        return new Gson().fromJson(json, TradingRecordEvent.class);
    }

    public static String toJson(TradingRecordEvent event){
        return new Gson().toJson(event);
    }

    public Map<String, String> getExtra() {
        return mExtra;
    }

}
