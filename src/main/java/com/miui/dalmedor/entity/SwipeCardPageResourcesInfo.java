/*
 * Describes one page resource entry read from JSON through Gson. It holds title, subtitle,
 * subscript and button texts, each in Chs, Cht and En variants, plus light and dark icon URLs,
 * action and link URLs, a target app, a drawable value, an end time, a request code and a trace
 * id. Only some fields have setters, so app name, icon URLs, link URL, subscripts, end time,
 * request code and trace id can come only from parsed JSON, while the rest can also be set in
 * code.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

public class SwipeCardPageResourcesInfo {
    @SerializedName("actionUrl")
    private String mActionUrl;
    @SerializedName("appName")
    private String mAppName;
    @SerializedName("appPackageName")
    private String mAppPackageName;
    @SerializedName("buttonChs")
    private String mButtonChs;
    @SerializedName("buttonCht")
    private String mButtonCht;
    @SerializedName("buttonEn")
    private String mButtonEn;
    @SerializedName("darkIconUrl")
    private String mDarkIconUrl;
    /**
     * Plain int, so it reads 0 when neither the JSON nor setDrawableImg supplies it.
     */
    @SerializedName("drawableImg")
    private int mDrawableImg;
    /**
     * Defaults to 0 when the JSON omits the key.
     */
    @SerializedName("endTime")
    private long mEndTime;
    @SerializedName("lightIconUrl")
    private String mLightIconUrl;
    @SerializedName("linkUrl")
    private String mLinkUrl;
    /**
     * Boxed Integer, unlike the int fields, so a missing key stays null instead of 0; unboxing
     * getRequestCode without a null check throws NullPointerException.
     */
    @SerializedName("requestCode")
    private Integer mRequestCode;
    @SerializedName("subscriptChs")
    private String mSubscriptChs;
    @SerializedName("subscriptCht")
    private String mSubscriptCht;
    @SerializedName("subscriptEn")
    private String mSubscriptEn;
    @SerializedName("subtitleChs")
    private String mSubtitleChs;
    @SerializedName("subtitleCht")
    private String mSubtitleCht;
    @SerializedName("subtitleEn")
    private String mSubtitleEn;
    @SerializedName("titleChs")
    private String mTitleChs;
    @SerializedName("titleCht")
    private String mTitleCht;
    @SerializedName("titleEn")
    private String mTitleEn;
    /**
     * A long that defaults to 0 when absent, so a value of 0 cannot be told apart from a missing
     * trace id.
     */
    @SerializedName("traceId")
    private long mTraceId;

    public String getActionUrl() {
        return this.mActionUrl;
    }

    public String getAppName() {
        return this.mAppName;
    }

    public String getAppPackageName() {
        return this.mAppPackageName;
    }

    public String getButtonChs() {
        return this.mButtonChs;
    }

    public String getButtonCht() {
        return this.mButtonCht;
    }

    public String getButtonEn() {
        return this.mButtonEn;
    }

    public String getDarkIconUrl() {
        return this.mDarkIconUrl;
    }

    public int getDrawableImg() {
        return this.mDrawableImg;
    }

    public long getEndTime() {
        return this.mEndTime;
    }

    public String getLightIconUrl() {
        return this.mLightIconUrl;
    }

    public String getLinkUrl() {
        return this.mLinkUrl;
    }

    public Integer getRequestCode() {
        return this.mRequestCode;
    }

    public String getSubscriptChs() {
        return this.mSubscriptChs;
    }

    public String getSubscriptCht() {
        return this.mSubscriptCht;
    }

    public String getSubscriptEn() {
        return this.mSubscriptEn;
    }

    public String getSubtitleChs() {
        return this.mSubtitleChs;
    }

    public String getSubtitleCht() {
        return this.mSubtitleCht;
    }

    public String getSubtitleEn() {
        return this.mSubtitleEn;
    }

    public String getTitleChs() {
        return this.mTitleChs;
    }

    public String getTitleCht() {
        return this.mTitleCht;
    }

    public String getTitleEn() {
        return this.mTitleEn;
    }

    public long getTraceId() {
        return this.mTraceId;
    }

    /**
     * Each setter replaces the field, including any value Gson parsed; the JSON-only fields have
     * no setter.
     */
    public void setActionUrl(String str) {
        this.mActionUrl = str;
    }

    public void setAppPackageName(String str) {
        this.mAppPackageName = str;
    }

    public void setButtonChs(String str) {
        this.mButtonChs = str;
    }

    public void setButtonCht(String str) {
        this.mButtonCht = str;
    }

    public void setButtonEn(String str) {
        this.mButtonEn = str;
    }

    public void setDrawableImg(int i) {
        this.mDrawableImg = i;
    }

    public void setSubtitleChs(String str) {
        this.mSubtitleChs = str;
    }

    public void setSubtitleCht(String str) {
        this.mSubtitleCht = str;
    }

    public void setSubtitleEn(String str) {
        this.mSubtitleEn = str;
    }

    public void setTitleChs(String str) {
        this.mTitleChs = str;
    }

    public void setTitleCht(String str) {
        this.mTitleCht = str;
    }

    public void setTitleEn(String str) {
        this.mTitleEn = str;
    }
}
