/*
 * Carries collection limits and a vendor string that Gson fills from JSON, and passes them between
 * Android components as a Parcelable. The parcel constructor and writeToParcel must handle the six
 * fields in the same order and with the same types, or values land in the wrong fields.
 * isAvailable combines the tag's own checks with the configured minimum count of known keys.
 */
package com.miui.dalmedor.entity.doorcardv3;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.entity.MifareTag;
import com.miui.dalmedor.util.Logger;

public class CollectionDataConfig implements Parcelable {

    @SerializedName("maxSectors")
    private int mMaxSectors;

    @SerializedName("groupsOfSector")
    private int mSectorGroup;

    @SerializedName("samplesOfGroup")
    private int mSectorGroupSamples;

    @SerializedName("distancesNumber")
    private int mDistancesNumber;

    @SerializedName("seVendor")
    private String mSeVendor;

    @SerializedName("leastKnownKeys")
    private int mLeastKnownKeys;

    /**
     * Reads in exactly the order writeToParcel writes: four ints, the vendor string, then
     * mLeastKnownKeys last.
     */
    protected CollectionDataConfig(Parcel in) {
        mMaxSectors = in.readInt();
        mSectorGroup = in.readInt();
        mSectorGroupSamples = in.readInt();
        mDistancesNumber = in.readInt();
        mSeVendor = in.readString();
        mLeastKnownKeys = in.readInt();
    }

    public static final Creator<CollectionDataConfig> CREATOR = new Creator<CollectionDataConfig>() {
        @Override
        public CollectionDataConfig createFromParcel(Parcel in) {
            return new CollectionDataConfig(in);
        }

        @Override
        public CollectionDataConfig[] newArray(int size) {
            return new CollectionDataConfig[size];
        }
    };

    public int getDistancesNumber(){
        return mDistancesNumber;
    }

    public int getMaxSectors() {
        return mMaxSectors;
    }

    public String getSeVendor() {
        return mSeVendor;
    }

    public int getSectorGroup() {
        return mSectorGroup;
    }

    public int getSectorGroupSamples() {
        return mSectorGroupSamples;
    }

    public boolean isAvailable(MifareTag tag) {
        int tagKnownKeyCount = tag.getKnownKeyCount();
        Logger.log("tag knownKeyCount:" + tagKnownKeyCount + ", leastKnownKeys:" + mLeastKnownKeys);
        // All three checks must hold; e.g. with mLeastKnownKeys 3, a tag reporting 2 known keys
        // fails even if the other two pass. If the JSON lacks leastKnownKeys, the field keeps the
        // int default 0, so any non-negative count passes.
        return tag.isLessThan1k()&& tag.hasEncryptionSector() && tagKnownKeyCount >= mLeastKnownKeys;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMaxSectors);
        dest.writeInt(mSectorGroup);
        dest.writeInt(mSectorGroupSamples);
        dest.writeInt(mDistancesNumber);
        dest.writeString(mSeVendor);
        dest.writeInt(mLeastKnownKeys);
    }
}
