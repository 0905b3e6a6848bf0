/*
 * Parcelable holder for an access level, a permissions value and a token, which writeToParcel and
 * the Parcel constructor move in one fixed order: level, then permissions, then token.
 */
package com.xiaomi.evreza.ccc.api;

import android.os.Parcel;
import android.os.Parcelable;

public class EvreZaAccessProfile implements Parcelable {
    int accessLevel;
    int permissions;

    /**
     * Sixteen zero bytes only until unparceling, which replaces the array with whatever was
     * written, including null or an array of another length.
     */
    byte[] token = new byte[16];

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.accessLevel);
        dest.writeInt(this.permissions);
        dest.writeByteArray(this.token);
    }

    protected EvreZaAccessProfile(Parcel in) {
        this.accessLevel = in.readInt();
        this.permissions = in.readInt();
        this.token = in.createByteArray();
    }

    public static final Parcelable.Creator<EvreZaAccessProfile> CREATOR = new Parcelable.Creator<EvreZaAccessProfile>() {
        @Override
        public EvreZaAccessProfile createFromParcel(Parcel source) {
            return new EvreZaAccessProfile(source);
        }

        @Override
        public EvreZaAccessProfile[] newArray(int size) {
            return new EvreZaAccessProfile[size];
        }
    };
}
