package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * A text the server sends in simplified Chinese, traditional Chinese and English; the one for the
 * device's locale is shown.
 */
public class Description implements Parcelable, ObjectParser<Description> {
    private static final String KEY_CHS = "chs";
    private static final String KEY_CHT = "cht";
    private static final String KEY_EN = "en";
    public static final Creator<Description> CREATOR = new Creator<Description>() {
        @Override
        public Description createFromParcel(Parcel in) {
            return new Description(in);
        }

        @Override
        public Description[] newArray(int size) {
            return new Description[size];
        }
    };
    @SerializedName(KEY_CHS)
    private String mChs;
    @SerializedName(KEY_CHT)
    private String mCht;
    @SerializedName(KEY_EN)
    private String mEn;

    public Description() {
    }

    protected Description(Parcel in) {
        mChs = in.readString();
        mCht = in.readString();
        mEn = in.readString();
    }

    /** Simplified Chinese in China with language zh, traditional in Taiwan, English elsewhere. */
    public String getSpecificResourceByLanguage() {
        Locale locale = Locale.getDefault();
        if ("cn".equalsIgnoreCase(locale.getCountry())) {
            return "zh".equalsIgnoreCase(locale.getLanguage()) ? mChs : mEn;
        }
        return "tw".equalsIgnoreCase(locale.getCountry()) ? mCht : mEn;
    }

    /** Fills the texts from the object; a null object gives null. */
    @Override
    public Description parse(JSONObject object) {
        if (object == null) {
            return null;
        }
        mChs = object.optString(KEY_CHS);
        mCht = object.optString(KEY_CHT);
        mEn = object.optString(KEY_EN);
        return this;
    }

    public JSONObject serialize() {
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_CHS, mChs);
            object.put(KEY_CHT, mCht);
            object.put(KEY_EN, mEn);
        } catch (JSONException e) {
            Logger.error("serialize Description", e);
        }
        return object;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(mChs);
        dest.writeString(mCht);
        dest.writeString(mEn);
    }
}
