package com.miui.dalmedor.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One amount a transit card can be issued or recharged with. Amounts are in fen: mRechargeFee is
 * put on the card, mPayFee is paid (recharge plus issue fee), the discount fields are what remains
 * to pay after promotions.
 */
public class FeeInfo implements Parcelable {
    private static final String KEY_ID = "id";
    private static final String KEY_RECHARGE_FEE = "rechargeFee";
    private static final String KEY_PAY_FEE = "payFee";
    private static final String KEY_ISSUE_FEE = "issueFee";
    private static final String KEY_DISCOUNT_ISSUE_FEE = "discountIssueFee";
    private static final String KEY_DISCOUNT_PAY_FEE = "discountPayFee";
    private static final String KEY_RECOMMEND = "recommend";
    private static final String KEY_HAS_COUPON = "hasCoupon";
    private static final String KEY_ACTIVE = "active";

    public int mId;
    public int mRechargeFee;
    public int mPayFee;
    protected int mIssueFee;
    protected int mDiscountIssueFee;
    protected int mDiscountPayFee;
    protected boolean mRecommend;
    protected boolean mHasCoupon;
    protected boolean mActive = true;

    public FeeInfo() {
    }

    protected FeeInfo(Parcel in) {
        mId = in.readInt();
        mRechargeFee = in.readInt();
        mPayFee = in.readInt();
        mIssueFee = in.readInt();
        mDiscountIssueFee = in.readInt();
        mDiscountPayFee = in.readInt();
        mRecommend = in.readByte() != 0;
        mHasCoupon = in.readByte() != 0;
        mActive = in.readByte() != 0;
    }

    public static final Creator<FeeInfo> CREATOR = new Creator<FeeInfo>() {
        @Override
        public FeeInfo createFromParcel(Parcel in) {
            return new FeeInfo(in);
        }

        @Override
        public FeeInfo[] newArray(int size) {
            return new FeeInfo[size];
        }
    };

    /** Absent discount fields mean no discount: the discounted fees equal the plain ones. */
    public FeeInfo parse(JSONObject json) {
        if (json == null) {
            return this;
        }
        mId = json.optInt(KEY_ID, mId);
        mRechargeFee = json.optInt(KEY_RECHARGE_FEE, mRechargeFee);
        mIssueFee = json.optInt(KEY_ISSUE_FEE, mIssueFee);
        mPayFee = json.optInt(KEY_PAY_FEE, mRechargeFee + mIssueFee);
        mDiscountIssueFee = json.optInt(KEY_DISCOUNT_ISSUE_FEE, mIssueFee);
        mDiscountPayFee = json.optInt(KEY_DISCOUNT_PAY_FEE, mPayFee);
        mRecommend = json.optBoolean(KEY_RECOMMEND, mRecommend);
        mHasCoupon = json.optBoolean(KEY_HAS_COUPON, mHasCoupon);
        mActive = json.optBoolean(KEY_ACTIVE, mActive);
        return this;
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_ID, mId);
            json.put(KEY_RECHARGE_FEE, mRechargeFee);
            json.put(KEY_PAY_FEE, mPayFee);
            json.put(KEY_ISSUE_FEE, mIssueFee);
            json.put(KEY_DISCOUNT_ISSUE_FEE, mDiscountIssueFee);
            json.put(KEY_DISCOUNT_PAY_FEE, mDiscountPayFee);
            json.put(KEY_RECOMMEND, mRecommend);
            json.put(KEY_HAS_COUPON, mHasCoupon);
            json.put(KEY_ACTIVE, mActive);
        } catch (JSONException e) {
            // values are ints and booleans only
        }
        return json;
    }

    public int getRechargeFee() {
        return mRechargeFee;
    }

    public void setRechargeFee(int rechargeFee) {
        mRechargeFee = rechargeFee;
        mPayFee = rechargeFee + mIssueFee;
        mDiscountPayFee = rechargeFee + mDiscountIssueFee;
    }

    /** The recharge amount in yuan without trailing zeros, e.g. 5000 fen gives "50". */
    public String getRechargeFeeYuan() {
        return BigDecimal.valueOf(mRechargeFee, 2).stripTrailingZeros().toPlainString();
    }

    public boolean isValidRechargeFee() {
        return mRechargeFee > 0;
    }

    public boolean isCustomFee() {
        return false;
    }

    public boolean isRecommend() {
        return mRecommend;
    }

    public boolean hasCoupon() {
        return mHasCoupon;
    }

    public boolean isActive() {
        return mActive;
    }

    public int getIssueFee() {
        return mIssueFee;
    }

    public int getDiscountIssueFee() {
        return mDiscountIssueFee;
    }

    /** True when the issue fee to pay is below the card's plain issue fee. */
    public boolean hasDiscountIssueFee(int issueFee) {
        return mDiscountIssueFee < issueFee;
    }

    public int getDiscountPayFee() {
        return mDiscountPayFee;
    }

    /** Drops the issue-fee discount: the full issue fee is paid again. */
    public void restoreIssueFee() {
        mDiscountIssueFee = mIssueFee;
        mDiscountPayFee = mRechargeFee + mIssueFee;
    }

    /** Extra order parameters this fee needs; only custom amounts have any. */
    public Bundle getCustomFeeExtra(PayableCardInfo cardInfo) {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeInt(mRechargeFee);
        dest.writeInt(mPayFee);
        dest.writeInt(mIssueFee);
        dest.writeInt(mDiscountIssueFee);
        dest.writeInt(mDiscountPayFee);
        dest.writeByte((byte) (mRecommend ? 1 : 0));
        dest.writeByte((byte) (mHasCoupon ? 1 : 0));
        dest.writeByte((byte) (mActive ? 1 : 0));
    }
}
