/*
 * Carries one community record between JSON and Android parcels: Gson fills the fields from the
 * keys named in their annotations, and the Parcelable methods copy the same five values through a
 * Parcel in a fixed order.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CommunityInfo implements Parcelable {

    @SerializedName("aid")
    private String mAid;

    @SerializedName("productId")
    private String mProductId;

    @SerializedName("communityName")
    private String mCommunityName;

    @SerializedName("communityCode")
    private String mCommunityCode;

    @SerializedName("recommend")
    private boolean mRecommend;

    public CommunityInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the values in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    private void readFromParcel(Parcel in) {
        mAid = in.readString();
        mProductId = in.readString();
        mCommunityName = in.readString();
        mCommunityCode = in.readString();
        // The flag travels as an int: 1 reads as true and any other value as false.
        mRecommend = in.readInt() == 1;

    }

    public int describeContents() {
        return 0;
    }

    public String getAid() {
        return mAid;
    }

    public String getCommunityCode() {
        return mCommunityCode;
    }

    public String getCommunityName() {
        return mCommunityName;
    }

    public String getProductId() {
        return mProductId;
    }

    public boolean isRecommend() {
        return mRecommend;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAid);
        dest.writeString(mProductId);
        dest.writeString(mCommunityName);
        dest.writeString(mCommunityCode);
        // Booleans are written as 1 or 0 to match readFromParcel.
        dest.writeInt(mRecommend ? 1 : 0);
    }

    public static final Parcelable.Creator<CommunityInfo> CREATOR = new Parcelable.Creator<CommunityInfo>() {
        public CommunityInfo createFromParcel(Parcel in) {
            return new CommunityInfo(in);
        }

        public CommunityInfo[] newArray(int size) {
            return new CommunityInfo[size];
        }
    };
}
