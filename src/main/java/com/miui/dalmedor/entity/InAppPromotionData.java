package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A promotion offered for an in-app payment: its id and title, the amount it saves and what is left
 * to pay (fen).
 */
public class InAppPromotionData implements Parcelable {
    private final String mPromotionId;
    private final String mPromotionTitle;
    private final long mPromotionAmount;
    private final long mRealPayAmount;
    private final boolean mAvailable;

    public InAppPromotionData(String promotionId, String promotionTitle, long promotionAmount,
                              long realPayAmount, boolean available) {
        mPromotionId = promotionId;
        mPromotionTitle = promotionTitle;
        mPromotionAmount = promotionAmount;
        mRealPayAmount = realPayAmount;
        mAvailable = available;
    }

    protected InAppPromotionData(Parcel in) {
        mPromotionId = in.readString();
        mPromotionTitle = in.readString();
        mPromotionAmount = in.readLong();
        mRealPayAmount = in.readLong();
        mAvailable = in.readByte() != 0;
    }

    public static final Creator<InAppPromotionData> CREATOR = new Creator<InAppPromotionData>() {
        @Override
        public InAppPromotionData createFromParcel(Parcel in) {
            return new InAppPromotionData(in);
        }

        @Override
        public InAppPromotionData[] newArray(int size) {
            return new InAppPromotionData[size];
        }
    };

    public String getPromotionId() {
        return mPromotionId;
    }

    public String getPromotionTitle() {
        return mPromotionTitle;
    }

    public long getPromotionAmount() {
        return mPromotionAmount;
    }

    public long getRealPayAmount() {
        return mRealPayAmount;
    }

    public boolean isPromotionAvailable() {
        return mAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPromotionId);
        dest.writeString(mPromotionTitle);
        dest.writeLong(mPromotionAmount);
        dest.writeLong(mRealPayAmount);
        dest.writeByte((byte) (mAvailable ? 1 : 0));
    }
}
