/*
 * Maps a response whose "data" field is a list of code and description pairs onto a BaseResponse
 * subclass through Gson field annotations. Each ReturnCardReasonInfo entry can also be passed
 * through a Parcel.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

import java.util.List;

public class ReturnCardReasonResponseInfo extends BaseResponse {

    @SerializedName("data")
    private List<ReturnCardReasonInfo> mReturnCardReasonInfoList;

    /**
     * Null when the response had no "data" field, since Gson leaves missing fields unset.
     */
    public List<ReturnCardReasonInfo> getReturnCardReasonInfoList() {
        return mReturnCardReasonInfoList;
    }

    public static class ReturnCardReasonInfo implements Parcelable {

        @SerializedName("code")
        private String mCode;
        @SerializedName("desc")
        private String mDesc;

        public int describeContents() {
            return 0;
        }

        public String getCode() {
            return mCode;
        }

        public String getDesc() {
            return mDesc;
        }

        public void setCode(String code) {
            mCode = code;
        }

        public void setDesc(String desc) {
            mDesc = desc;
        }

        /**
         * Writes code, then description. The Parcel constructor below must read them back in the
         * same order, or the two values swap.
         */
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(this.mCode);
            parcel.writeString(this.mDesc);
        }

        protected ReturnCardReasonInfo(Parcel parcel) {
            this.mCode = parcel.readString();
            this.mDesc = parcel.readString();
        }

        public static final Creator<ReturnCardReasonInfo> CREATOR = new Creator<ReturnCardReasonInfo>() {
            @Override // android.os.Parcelable.Creator
            public ReturnCardReasonInfo createFromParcel(Parcel parcel) {
                return new ReturnCardReasonInfo(parcel);
            }

            @Override // android.os.Parcelable.Creator
            public ReturnCardReasonInfo[] newArray(int i) {
                return new ReturnCardReasonInfo[i];
            }
        };
    }
}
