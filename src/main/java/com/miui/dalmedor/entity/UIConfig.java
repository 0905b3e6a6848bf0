/*
 * Holds display settings (tag strings, a current-time string, a time delimiter and a
 * show-validity-period flag) and moves them between three forms. Gson fills the fields through the
 * @SerializedName keys, parse and serialize map them to and from org.json objects under the same
 * keys, and writeToParcel with the Parcel constructor carry them across Android parcels. A null
 * tag array is left out of the JSON output and comes back as null after a parcel round trip.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UIConfig implements Parcelable, ObjectParser<UIConfig> {

    public static final String KEY_TAG = "tag";
    public static final String KEY_CURRENT_TIME = "currentTime";
    public static final String KEY_TIME_DELIMITER = "timeDelimiter";
    private static final String KEY_SHOW_VALIDITY_PERIOD = "showValidityPeriod";

    @SerializedName(KEY_TAG)
    private String[] mTag;

    @SerializedName(KEY_CURRENT_TIME)
    private String mCurrentTime;

    @SerializedName(KEY_TIME_DELIMITER)
    private int mTimeDelimiter;

    @SerializedName(KEY_SHOW_VALIDITY_PERIOD)
    private boolean isShowValidityPeriod;

    /**
     * The Parcelable contract needs this field; Android looks it up by name to rebuild UIConfig
     * objects through the Parcel constructor.
     */
    public static final Creator<UIConfig> CREATOR = new Creator<UIConfig>() {
        @Override
        public UIConfig createFromParcel(Parcel source) {
            return new UIConfig(source);
        }

        @Override
        public UIConfig[] newArray(int size) {
            return new UIConfig[size];
        }
    };

    public UIConfig() {
        // do nothing
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCurrentTime() {
        return mCurrentTime;
    }

    public String[] getTag() {
        return mTag;
    }

    public int getTimeDelimiter() {
        return mTimeDelimiter;
    }

    public boolean isShowValidityPeriod() {
        return isShowValidityPeriod;
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key instead of storing null, so a
            // missing current time is simply absent from the output.
            json.put(KEY_CURRENT_TIME, mCurrentTime);
            json.put(KEY_TIME_DELIMITER, mTimeDelimiter);
            json.put(KEY_SHOW_VALIDITY_PERIOD, isShowValidityPeriod);

            // The tag key is written only when tags exist; parse leaves mTag unchanged when that
            // key is missing.
            if (mTag != null) {
                JSONArray array = new JSONArray();
                for (String tag : mTag) {
                    array.put(tag);
                }
                json.put(KEY_TAG, array);
            }
        } catch (JSONException e) {
            // When a put fails, the partly filled object is still returned.
            Logger.exception("serialize ui config", e);
        }
        return json;
    }

    @Override
    public UIConfig parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            mCurrentTime = jsonObject.optString(KEY_CURRENT_TIME);
            mTimeDelimiter = jsonObject.optInt(KEY_TIME_DELIMITER);
            isShowValidityPeriod = jsonObject.optBoolean(KEY_SHOW_VALIDITY_PERIOD);

            JSONArray jsonArray = jsonObject.optJSONArray(KEY_TAG);
            if (jsonArray != null) {
                int len = jsonArray.length();
                mTag = new String[len];
                for (int i = 0; i < len; i++) {
                    // Entries that are not strings are turned into their text form, so a number 7
                    // in the array becomes "7".
                    mTag[i] = jsonArray.optString(i);
                }
            }
        }
        return this;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCurrentTime);
        dest.writeInt(mTimeDelimiter);
        // The flag is written as one byte, 1 for true and 0 for false; the constructor reads any
        // non-zero byte as true.
        dest.writeByte((byte) (isShowValidityPeriod ? 1 : 0));
        dest.writeStringArray(mTag);
    }

    /**
     * Fields are read in exactly the order writeToParcel wrote them; changing one side without the
     * other makes every later field read the wrong data.
     */
    public UIConfig(Parcel parcel) {
        mCurrentTime = parcel.readString();
        mTimeDelimiter = parcel.readInt();
        isShowValidityPeriod = parcel.readByte() != 0;
        mTag = parcel.createStringArray();
    }
}
