/*
 * Carries one authorization string for a refund, built from JSON by Gson through fromJson and
 * passed between components as a Parcelable that writes and reads only that string.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class RefundAuthorizationInfo implements Parcelable {
    @SerializedName("authorizationInfo")
    private String mAuthorizationInfo;

    protected RefundAuthorizationInfo(Parcel in) {
        mAuthorizationInfo = in.readString();
    }

    public static RefundAuthorizationInfo fromJson(String str) {
        Gson gson = new Gson();
        // Gson returns null for null or empty input and throws JsonSyntaxException for malformed
        // JSON.
        return gson.fromJson(str, RefundAuthorizationInfo.class);
    }

    public static final Creator<RefundAuthorizationInfo> CREATOR = new Creator<RefundAuthorizationInfo>() {
        @Override
        public RefundAuthorizationInfo createFromParcel(Parcel in) {
            return new RefundAuthorizationInfo(in);
        }

        @Override
        public RefundAuthorizationInfo[] newArray(int size) {
            return new RefundAuthorizationInfo[size];
        }
    };

    public String getAuthorizationInfo() {
        return mAuthorizationInfo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mAuthorizationInfo);
    }
}
