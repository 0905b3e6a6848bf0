package com.miui.dalmedor.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the refund of a returned card goes: an account the user typed (name, account, phone), or a
 * refund channel, authorized or not.
 */
public class ReturnCardPayAccountExtra implements Parcelable {
    public static final String KEY_NAME = "name";
    public static final String KEY_PAY_ACCOUNT = "payAccount";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_CHANNEL_NAME = "channelName";
    public static final String KEY_AUTH_RESULT = "authResult";
    public static final String KEY_RETURN_CARD_REASON_CODE = "returnCardReasonCode";

    private String mName;
    private String mPayAccount;
    private String mPhone;
    private String mChannelName;
    private String mAuthResult;

    public ReturnCardPayAccountExtra(String name, String payAccount, String phone) {
        mName = name;
        mPayAccount = payAccount;
        mPhone = phone;
    }

    public ReturnCardPayAccountExtra(String channelName, String authResult) {
        mChannelName = channelName;
        mAuthResult = authResult;
    }

    public ReturnCardPayAccountExtra(String channelName) {
        mChannelName = channelName;
    }

    protected ReturnCardPayAccountExtra(Parcel in) {
        mName = in.readString();
        mPayAccount = in.readString();
        mPhone = in.readString();
        mChannelName = in.readString();
        mAuthResult = in.readString();
    }

    public static final Creator<ReturnCardPayAccountExtra> CREATOR = new Creator<ReturnCardPayAccountExtra>() {
        @Override
        public ReturnCardPayAccountExtra createFromParcel(Parcel in) {
            return new ReturnCardPayAccountExtra(in);
        }

        @Override
        public ReturnCardPayAccountExtra[] newArray(int size) {
            return new ReturnCardPayAccountExtra[size];
        }
    };

    /** The values that are set, under the KEY_ names. */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        putIfSet(bundle, KEY_NAME, mName);
        putIfSet(bundle, KEY_PAY_ACCOUNT, mPayAccount);
        putIfSet(bundle, KEY_PHONE, mPhone);
        putIfSet(bundle, KEY_CHANNEL_NAME, mChannelName);
        putIfSet(bundle, KEY_AUTH_RESULT, mAuthResult);
        return bundle;
    }

    private static void putIfSet(Bundle bundle, String key, String value) {
        if (value != null) {
            bundle.putString(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeString(mPayAccount);
        dest.writeString(mPhone);
        dest.writeString(mChannelName);
        dest.writeString(mAuthResult);
    }
}
