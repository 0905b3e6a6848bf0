/*
 * Carries a single session id that Gson fills from the JSON key sessionId and that Android can
 * pass between components as a Parcel holding that one string.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class SessionInfoResponse implements Parcelable {
    @SerializedName("sessionId")
    private String mSessionId;

    /**
     * Android looks up this static field to rebuild instances; it hands each Parcel to the Parcel
     * constructor below.
     */
    public static final Creator<SessionInfoResponse> CREATOR = new Creator<SessionInfoResponse>() {
        @Override
        public SessionInfoResponse createFromParcel(Parcel parcel) {
            return new SessionInfoResponse(parcel);
        }

        @Override
        public SessionInfoResponse[] newArray(int i) {
            return new SessionInfoResponse[i];
        }
    };

    public SessionInfoResponse() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSessionId() {
        return this.mSessionId;
    }

    public void setSessionId(String str) {
        this.mSessionId = str;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        // The Parcel constructor reads fields in this same order, so any added field must be
        // written and read at matching positions.
        parcel.writeString(this.mSessionId);
    }

    public SessionInfoResponse(Parcel parcel) {
        this.mSessionId = parcel.readString();
    }
}
