package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.common.data.CommonResponseInfo;

/**
 * The answer to a community door card's SMS check: the issuer token the card is then issued with.
 */
public class DoorCardSmsValidateInfo extends CommonResponseInfo {
    @SerializedName("data")
    private ValidateInfo mValidateInfo;

    public static class ValidateInfo implements Parcelable {
        @SerializedName("token")
        private String mToken;

        public ValidateInfo() {
        }

        protected ValidateInfo(Parcel in) {
            mToken = in.readString();
        }

        public static final Creator<ValidateInfo> CREATOR = new Creator<ValidateInfo>() {
            @Override
            public ValidateInfo createFromParcel(Parcel in) {
                return new ValidateInfo(in);
            }

            @Override
            public ValidateInfo[] newArray(int size) {
                return new ValidateInfo[size];
            }
        };

        public String getToken() {
            return mToken;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mToken);
        }
    }
}
