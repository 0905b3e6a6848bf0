/*
 * Holds an error description parsed from JSON and passed between Android components as a
 * Parcelable. Gson fills the fields by their SerializedName keys. The type string decides whether
 * the error is handled as a toast, a dialog or a redirect.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ErrorInfo implements Parcelable {
    public static final Creator<ErrorInfo> CREATOR = new Creator<ErrorInfo>() {
        @Override
        public ErrorInfo createFromParcel(Parcel parcel) {
            return new ErrorInfo(parcel);
        }

        @Override
        public ErrorInfo[] newArray(int size) {
            return new ErrorInfo[size];
        }
    };
    private static final String DIALOGS = "DIALOGS";
    private static final String REDIRECT = "REDIRECT";
    private static final String TOAST = "TOAST";
    @SerializedName("button")
    private String mButton;
    @SerializedName("msg")
    private String mMsg;
    @SerializedName("redirectURL")
    private String mRedirectURL;
    @SerializedName("type")
    private String mType;

    /**
     * Reads in the same order that writeToParcel writes (msg, type, redirectURL, button); changing
     * one order without the other shifts values into the wrong fields.
     */
    protected ErrorInfo(Parcel parcel) {
        this.mMsg = parcel.readString();
        this.mType = parcel.readString();
        this.mRedirectURL = parcel.readString();
        this.mButton = parcel.readString();
    }

    /**
     * Null or empty input returns null without calling Gson; for example
     * {"type":"TOAST","msg":"x"} yields an instance whose isToast() is true.
     */
    public static ErrorInfo fromJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new Gson().fromJson(json, ErrorInfo.class);
    }

    /**
     * The constant is the receiver, so a null type gives false here and in isDialog and
     * isRedirect; matches are case-sensitive.
     */
    public boolean isToast() {
        return TOAST.equals(this.mType);
    }

    public boolean isDialog() {
        return "DIALOGS".equals(this.mType);
    }

    public boolean isRedirect() {
        return REDIRECT.equals(this.mType);
    }

    public String getMsg() {
        return this.mMsg;
    }

    public String getType() {
        return this.mType;
    }

    public String getRedirectURL() {
        return this.mRedirectURL;
    }

    public String getButton() {
        return this.mButton;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeString(this.mMsg);
        parcel.writeString(this.mType);
        parcel.writeString(this.mRedirectURL);
        parcel.writeString(this.mButton);
    }
}
