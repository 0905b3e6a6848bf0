/*
 * Holds a list of stations, which Gson fills from the JSON key station or the Parcel constructor
 * rebuilds. getUwbStation looks up one station in that list by its aid. The Parcel constructor and
 * writeToParcel must handle the same typed list, so CREATOR can turn a written object back into an
 * equal one.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.CollectionUtils;

import java.util.List;

public class UwbConfig implements Parcelable {
    @SerializedName("station")
    private List<UwbStation> mUwbStations;

    protected UwbConfig(Parcel in) {
        mUwbStations = in.createTypedArrayList(UwbStation.CREATOR);
    }

    public static final Creator<UwbConfig> CREATOR = new Creator<UwbConfig>() {
        @Override
        public UwbConfig createFromParcel(Parcel in) {
            return new UwbConfig(in);
        }

        @Override
        public UwbConfig[] newArray(int size) {
            return new UwbConfig[size];
        }
    };

    /**
     * Returns the first station whose aid equals the argument. It returns null when isListEmpty
     * reports the list empty or when nothing matches. A station with a null aid never matches. aid
     * must be non-null once the list has entries, or the equals call throws.
     */
    public UwbStation getUwbStation(String aid) {
        Logger.log("getUwbStation aid:" + aid);
        if (CollectionUtils.isListEmpty(getUwbStations())) {
            Logger.log("getUwbStation mUwbStations is null");
            return null;
        }

        for (UwbStation uwbStation : getUwbStations()) {
            if (aid.equals(uwbStation.getAid())) {
                return uwbStation;
            }
        }
        return null;
    }

    public List<UwbStation> getUwbStations() {
        return mUwbStations;
    }

    public void setUwbStations(List<UwbStation> mUwbStations) {
        this.mUwbStations = mUwbStations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Android writes a null list as a marker that createTypedArrayList reads back as null, so
        // a missing station list survives the round trip as null.
        dest.writeTypedList(mUwbStations);
    }
}
