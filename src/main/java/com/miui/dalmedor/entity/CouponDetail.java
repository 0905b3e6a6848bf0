package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * The texts of a coupon, read from the coupon's "extra" JSON.
 */
public class CouponDetail {
    @SerializedName("couponTitle")
    private String mCouponTitle;
    @SerializedName("discountDesc")
    private String mDiscountDesc;
    @SerializedName("discountFee")
    private String mDiscountFee;
    @SerializedName("expireToast")
    private String mExpireToast;
    @SerializedName("highLight")
    private boolean mHighLight;

    /** Never null: empty or malformed JSON gives a detail without texts. */
    public static CouponDetail get(String extra) {
        CouponDetail detail = null;
        if (!TextUtils.isEmpty(extra)) {
            try {
                detail = new Gson().fromJson(extra, CouponDetail.class);
            } catch (JsonParseException e) {
                detail = null;
            }
        }
        return detail == null ? new CouponDetail() : detail;
    }

    public String getCouponTitle() {
        return mCouponTitle;
    }

    public String getDiscountDesc() {
        return mDiscountDesc;
    }

    public String getDiscountFee() {
        return mDiscountFee;
    }

    public String getExpireToast() {
        return mExpireToast;
    }

    public boolean isHighLight() {
        return mHighLight;
    }
}
