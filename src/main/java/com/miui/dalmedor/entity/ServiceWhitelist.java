/*
 * Pairs a package name with a signature string; instances are filled from JSON by Gson or rebuilt
 * from a Parcel, and can be written to a Parcel to pass between Android components.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ServiceWhitelist implements Parcelable {
    @SerializedName("packageName")
    private String mPackageName;

    @SerializedName("signature")
    private String mSignature;

    /**
     * Reads the strings in the same order writeToParcel writes them, package name first; changing
     * either order alone would swap the two fields.
     */
    protected ServiceWhitelist(Parcel in) {
        mPackageName = in.readString();
        mSignature = in.readString();
    }

    public static final Creator<ServiceWhitelist> CREATOR = new Creator<ServiceWhitelist>() {
        @Override
        public ServiceWhitelist createFromParcel(Parcel in) {
            return new ServiceWhitelist(in);
        }

        @Override
        public ServiceWhitelist[] newArray(int size) {
            return new ServiceWhitelist[size];
        }
    };

    public String getPackageName() {
        return mPackageName;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeString(mSignature);
    }
}
