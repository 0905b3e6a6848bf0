/*
 * Carries the outcome of returning a card: a success flag and an optional detail string. Instances
 * are built through Builder or rebuilt from a Parcel via CREATOR. writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class ReturnCardResultInfo implements Parcelable {

    private String mContentDetail;
    private boolean mReturnCardSuccess;

    public int describeContents() {
        return 0;
    }

    public String getContentDetail() {
        return mContentDetail;
    }

    public boolean isReturnCardSuccess() {
        return mReturnCardSuccess;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.mContentDetail);
        // Stores the flag as a single byte, 1 for true and 0 for false.
        parcel.writeByte(this.mReturnCardSuccess ? (byte) 1 : (byte) 0);
    }

    /**
     * Private, so outside parceling only Builder.build creates instances.
     */
    private ReturnCardResultInfo() {
    }

    protected ReturnCardResultInfo(Parcel parcel) {
        this.mContentDetail = parcel.readString();
        // Any nonzero byte reads as true, which covers the 1 written for success.
        this.mReturnCardSuccess = parcel.readByte() != 0;
    }

    public static final Creator<ReturnCardResultInfo> CREATOR = new Creator<ReturnCardResultInfo>() {
        @Override // android.os.Parcelable.Creator
        public ReturnCardResultInfo createFromParcel(Parcel parcel) {
            return new ReturnCardResultInfo(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public ReturnCardResultInfo[] newArray(int i) {
            return new ReturnCardResultInfo[i];
        }
    };

    /**
     * Both values are optional: left unset, the detail stays null and success stays false.
     */
    public static class Builder {

        String mContentDetail;
        boolean mReturnCardSuccess;

        public Builder setContentDetail(String contentDetail) {
            this.mContentDetail = contentDetail;
            return this;
        }

        public Builder setReturnCardSuccess(boolean returnCardSuccess) {
            this.mReturnCardSuccess = returnCardSuccess;
            return this;
        }

        /**
         * Creates a fresh instance on each call from the current values, so repeated builds do not
         * share state.
         */
        public ReturnCardResultInfo build() {
            ReturnCardResultInfo returnCardResultInfo = new ReturnCardResultInfo();
            returnCardResultInfo.mContentDetail = this.mContentDetail;
            returnCardResultInfo.mReturnCardSuccess = this.mReturnCardSuccess;
            return returnCardResultInfo;
        }
    }
}
