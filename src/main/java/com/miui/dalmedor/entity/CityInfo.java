/*
 * City record with an id, a code, a name, its pinyin and a first-letter group key, filled by Gson.
 * It is passed between Android components as a Parcelable, and readFromParcel restores fields in
 * the same order writeToParcel writes them.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CityInfo implements Parcelable {
    /**
     * Value that callers can pass to the String constructor as a group id.
     */
    public static final String GROUP_ID = "hotCities";

    @SerializedName("id")
    public int mId;

    @SerializedName("code")
    public String mCityCode;

    @SerializedName("name")
    public String mCityName;

    @SerializedName("pinyin")
    public String mCityNameEn;

    @SerializedName("firstLetter")
    public String mGroupId;

    /**
     * Sets only the group id; mId stays 0 and the three strings stay null.
     */
    public CityInfo(String groupId) {
        this.mGroupId = groupId;
    }

    /**
     * The read order (id, code, name, pinyin, group) must match writeToParcel exactly, because
     * Parcel values are positional.
     */
    private void readFromParcel(Parcel in) {
        mId = in.readInt();
        mCityCode = in.readString();
        mCityName = in.readString();
        mCityNameEn = in.readString();
        mGroupId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeString(mCityCode);
        parcel.writeString(mCityName);
        parcel.writeString(mCityNameEn);
        parcel.writeString(mGroupId);
    }

    public static final Parcelable.Creator<CityInfo> CREATOR = new Parcelable.Creator<CityInfo>() {
        @Override
        public CityInfo createFromParcel(Parcel in) {
            return new CityInfo(in);
        }

        @Override
        public CityInfo[] newArray(int size) {
            return new CityInfo[size];
        }
    };

    /**
     * Delegates to readFromParcel; CREATOR calls this when unparceling.
     */
    public CityInfo(Parcel in) {
        readFromParcel(in);
    }
}
