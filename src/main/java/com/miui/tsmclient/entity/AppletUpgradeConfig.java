/*
 * Holds the bulletin and progress-screen texts, colours and image URLs for an applet upgrade, each
 * field bound to the JSON key named in its SerializedName. createFromJson returns null for an
 * empty string. The two colour getters turn the stored colour strings into Android colour ints,
 * and every other getter returns its field unchanged.
 */
package com.miui.tsmclient.entity;

import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class AppletUpgradeConfig {
    @SerializedName("title")
    private String mBulletinTitle;
    @SerializedName("iconUrl")
    private String mBulletinIconUrl;
    @SerializedName("content")
    private String mBulletinContent;
    @SerializedName("tips")
    private String mBulletinTips;
    @SerializedName("nextBtnText")
    private String mBulletBtnText;
    @SerializedName("nextBtnBgColor")
    private String mBulletBtnBgColor;
    @SerializedName("nextBtnTextColor")
    private String mBulletBtnTextColor;
    @SerializedName("bulletinBgImg")
    private String mBulletinBgUrl;
    @SerializedName("progressTitleBarText")
    private String mProgressTitleBarText;
    @SerializedName("progressBarDesc")
    private String mProgressBarDesc;
    @SerializedName("progressContent")
    private String mProgressContent;
    @SerializedName("progressImg")
    private String mProgressImageUrl;

    /**
     * Gson throws on malformed JSON rather than returning null, so only empty input yields null
     * here.
     */
    public static AppletUpgradeConfig createFromJson(String json) {
        if (!TextUtils.isEmpty(json)) {
            return new Gson().fromJson(json, AppletUpgradeConfig.class);
        }
        return null;
    }

    public String getBulletinBgUrl() {
        return mBulletinBgUrl;
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB", so "#FF0000" gives
     * 0xFFFF0000, and it throws IllegalArgumentException on an unknown string; an unset value
     * returns 0, a fully transparent colour.
     */
    public int getBulletinBtnBgColor() {
        if (!TextUtils.isEmpty(mBulletBtnBgColor)) {
            return Color.parseColor(mBulletBtnBgColor);
        }
        return 0;
    }

    public String getBulletinBtnText() {
        return mBulletBtnText;
    }

    /**
     * Uses the same parsing and the same 0 fallback as the background colour.
     */
    public int getBulletinBtnTextColor() {
        if (!TextUtils.isEmpty(mBulletBtnTextColor)) {
            return Color.parseColor(mBulletBtnTextColor);
        }
        return 0;
    }

    public String getBulletinContent() {
        return mBulletinContent;
    }

    public String getBulletinIconUrl() {
        return mBulletinIconUrl;
    }

    public String getBulletinTips() {
        return mBulletinTips;
    }

    public String getBulletinTitle() {
        return mBulletinTitle;
    }

    public String getProgressBarDesc() {
        return mProgressBarDesc;
    }

    public String getProgressContent() {
        return mProgressContent;
    }

    public String getProgressImage() {
        return mProgressImageUrl;
    }

    public String getProgressTitleBarText() {
        return mProgressTitleBarText;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
