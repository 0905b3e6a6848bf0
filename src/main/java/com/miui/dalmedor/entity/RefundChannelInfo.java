/*
 * Describes one refund channel that is parsed from a JSON array with Gson and passed between
 * components as a Parcelable. The raw mode string is mapped to ReturnFeeMode on each call. The
 * helper checks compare either that mode or the channel name.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class RefundChannelInfo implements Parcelable {
    @SerializedName("mode")
    private String mMode;

    @SerializedName("name")
    private String mName;

    @SerializedName("icon")
    private String mIcon;

    @SerializedName("desc")
    private String mDesc;

    @SerializedName("packageAndroid")
    private String mPackageAndroid;

    @SerializedName("packageIOS")
    private String mPackageIOS;


    /**
     * Reads the six strings in the order writeToParcel writes them, including the iOS package,
     * which no getter exposes.
     */
    protected RefundChannelInfo(Parcel in) {
        mMode = in.readString();
        mName = in.readString();
        mIcon = in.readString();
        mDesc = in.readString();
        mPackageAndroid = in.readString();
        mPackageIOS = in.readString();
    }

    public static List<RefundChannelInfo> fromJson(String str) {
        // The TypeToken keeps the List element type, so Gson builds RefundChannelInfo objects
        // rather than generic maps.
        Type listType = new TypeToken<List<RefundChannelInfo>>() {
        }.getType();
        Gson gson = new Gson();
        return gson.fromJson(str, listType);
    }

    public static final Creator<RefundChannelInfo> CREATOR = new Creator<RefundChannelInfo>() {
        @Override
        public RefundChannelInfo createFromParcel(Parcel in) {
            return new RefundChannelInfo(in);
        }

        @Override
        public RefundChannelInfo[] newArray(int size) {
            return new RefundChannelInfo[size];
        }
    };

    public String getIcon() {
        return mIcon;
    }

    public ReturnFeeMode getMode() {
        // Re-resolved on every call, so isAuthMode and isAccountMode always reflect the raw
        // string.
        return ReturnFeeMode.get(mMode);
    }

    public String getChannelName() {
        return mName;
    }

    public String getDesc() {
        return mDesc;
    }

    public String getPackageAndroid() {
        return mPackageAndroid;
    }

    public boolean isAlipay() {
        // Case-sensitive exact match against "ALIPAY".
        return TextUtils.equals(getChannelName(), CHANNEL_NAME_ALIPAY);
    }

    public boolean isAuthMode() {
        return getMode() == ReturnFeeMode.AUTH;
    }

    public boolean isAccountMode() {
        return getMode() == ReturnFeeMode.ACCOUNT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mMode);
        dest.writeString(mName);
        dest.writeString(mIcon);
        dest.writeString(mDesc);
        dest.writeString(mPackageAndroid);
        dest.writeString(mPackageIOS);
    }

    private static final String CHANNEL_NAME_ALIPAY = "ALIPAY";

    public enum ReturnFeeMode {
        /**
         * Each mode pairs its JSON string with a priority: NONE 2, AUTH 1, ACCOUNT 0.
         */
        NONE("NONE", 2),
        AUTH("AUTH", 1),
        ACCOUNT("ACCOUNT", 0);

        ReturnFeeMode(String mode, int priority) {
            this.mMode = mode;
            this.mPriority = priority;
        }

        private String mMode;
        private int mPriority;

        public static ReturnFeeMode get(String mode) {
            for (ReturnFeeMode rfm : ReturnFeeMode.values()) {
                // equals is called on the constant's string, so a null or unknown mode matches
                // nothing and falls through to ACCOUNT.
                if (rfm.mMode.equals(mode)) {
                    return rfm;
                }
            }
            return ACCOUNT;
        }

        public int getPriority() {
            return mPriority;
        }
    }
}
