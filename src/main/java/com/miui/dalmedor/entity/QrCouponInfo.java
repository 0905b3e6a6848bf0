package com.miui.dalmedor.entity;

import com.google.gson.annotations.SerializedName;

/**
 * A coupon of a QR bank card payment: its id, title and the amount it takes off (fen).
 */
public class QrCouponInfo {
    @SerializedName("couponId")
    private String mCouponId;
    @SerializedName("title")
    private String mTitle;
    @SerializedName("discountAmount")
    private long mDiscountAmount;
    @SerializedName("available")
    private boolean mAvailable;

    /** The coupon applied to a payment of this amount: it cannot take off more than the amount. */
    public InAppPromotionData getInAppPromotionData(long payAmount) {
        long discount = Math.min(Math.max(mDiscountAmount, 0), payAmount);
        return new InAppPromotionData(mCouponId, mTitle, discount, payAmount - discount, mAvailable);
    }
}
