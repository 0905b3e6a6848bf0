package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A coupon the user may apply to a transit card order. The texts to show are in the "extra" JSON
 * (see CouponDetail).
 */
public class CouponInfo implements Parcelable {
    @SerializedName("couponId")
    private String mCouponId;
    @SerializedName("valid")
    private boolean mValid;
    @SerializedName("extra")
    private String mExtra;

    public CouponInfo() {
    }

    protected CouponInfo(Parcel in) {
        mCouponId = in.readString();
        mValid = in.readByte() != 0;
        mExtra = in.readString();
    }

    public static final Creator<CouponInfo> CREATOR = new Creator<CouponInfo>() {
        @Override
        public CouponInfo createFromParcel(Parcel in) {
            return new CouponInfo(in);
        }

        @Override
        public CouponInfo[] newArray(int size) {
            return new CouponInfo[size];
        }
    };

    public boolean isValid() {
        return mValid;
    }

    public String getExtra() {
        return mExtra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCouponId);
        dest.writeByte((byte) (mValid ? 1 : 0));
        dest.writeString(mExtra);
    }
}
