/*
 * Describes one station by its aid, a version code and a list of Fence objects. Gson maps these
 * from the keys aid, versionCode and fences, and the object can also be copied through a Parcel.
 * The Parcel constructor reads the fields in the order writeToParcel writes them: string, then
 * int, then typed list. Changing that order on only one side would misread every later field.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.geofence.Fence;

import java.util.List;

public class UwbStation implements Parcelable {
    @SerializedName("aid")
    private String mAid;

    @SerializedName("versionCode")
    private int mVersionCode;

    @SerializedName("fences")
    private List<Fence> mFences;

    protected UwbStation(Parcel in) {
        mAid = in.readString();
        mVersionCode = in.readInt();
        // Each fence is rebuilt through Fence.CREATOR, so this read only works if it matches how
        // Fence writes itself.
        mFences = in.createTypedArrayList(Fence.CREATOR);
    }

    public static final Creator<UwbStation> CREATOR = new Creator<UwbStation>() {
        @Override
        public UwbStation createFromParcel(Parcel in) {
            return new UwbStation(in);
        }

        @Override
        public UwbStation[] newArray(int size) {
            return new UwbStation[size];
        }
    };

    public String getAid() {
        return mAid;
    }

    public List<Fence> getFences() {
        return mFences;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public void setAid(String mAid) {
        this.mAid = mAid;
    }

    public void setFences(List<Fence> mFences) {
        this.mFences = mFences;
    }

    public void setVersionCode(int mVersionCode) {
        this.mVersionCode = mVersionCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mAid);
        dest.writeInt(mVersionCode);
        dest.writeTypedList(mFences);
    }
}
