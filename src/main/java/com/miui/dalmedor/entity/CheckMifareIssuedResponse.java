/*
 * Server answer about whether a Mifare card is already issued. It carries two flags, a cloud card
 * id and a decrypted sector count. Gson fills the fields from JSON. The Parcelable methods let the
 * object cross Android component boundaries, and the Parcel constructor must read values in
 * exactly the order writeToParcel writes them.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CheckMifareIssuedResponse implements Parcelable {

    @SerializedName("exist")
    private boolean isExist;

    @SerializedName("existCloudCard")
    private boolean isExistCloudCard;

    @SerializedName("cloudCardCid")
    private String mCloudCardCid;

    @SerializedName("decryptSectorCount")
    private int mDecryptSectorCount;

    public CheckMifareIssuedResponse() {
    }

    public boolean isExist() {
        return isExist;
    }

    public boolean isExistCloudCard() {
        return isExistCloudCard;
    }

    public String getCloudCardCid() {
        return mCloudCardCid;
    }

    public int getDecryptSectorCount() {
        return mDecryptSectorCount;
    }

    /**
     * Reads in the same order that writeToParcel writes: two flag bytes, the cid string, then the
     * count. Reordering either side would shift every later value.
     */
    public CheckMifareIssuedResponse(Parcel in) {
        isExist = in.readByte() == 1;
        isExistCloudCard = in.readByte() == 1;
        mCloudCardCid = in.readString();
        mDecryptSectorCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel has no boolean writer here, so each flag is stored as a byte: 1 for true, 0 for
        // false. On reading, only a byte equal to 1 counts as true.
        dest.writeByte((byte) (isExist ? 1 : 0));
        dest.writeByte((byte) (isExistCloudCard ? 1 : 0));
        dest.writeString(mCloudCardCid);
        dest.writeInt(mDecryptSectorCount);
    }

    /**
     * Android uses CREATOR to rebuild instances and arrays when unparceling.
     */
    public static final Parcelable.Creator<CheckMifareIssuedResponse> CREATOR = new Parcelable.Creator<CheckMifareIssuedResponse>() {
        @Override
        public CheckMifareIssuedResponse createFromParcel(Parcel in) {
            return new CheckMifareIssuedResponse(in);
        }

        @Override
        public CheckMifareIssuedResponse[] newArray(int size) {
            return new CheckMifareIssuedResponse[size];
        }
    };
}
