/*
 * Holds the coupon list parsed from the data key of a response and picks out the first coupon
 * whose isValid check passes.
 */
package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.List;

public class CouponResponseInfo extends BaseResponse {

    @SerializedName("data")
    private List<CouponInfo> mCouponInfoList;

    public List<CouponInfo> getCouponInfoList() {
        return mCouponInfoList;
    }

    public boolean isEmpty() {
        return mCouponInfoList == null || mCouponInfoList.isEmpty();
    }

    /**
     * Scans in list order and returns null for a null or empty list or when no coupon is valid.
     */
    public CouponInfo getFirstValidCoupon() {
        if (isEmpty()) {
            return null;
        }
        for (CouponInfo couponInfo : mCouponInfoList) {
            if (couponInfo.isValid()) {
                return couponInfo;
            }
        }
        return null;
    }
}
