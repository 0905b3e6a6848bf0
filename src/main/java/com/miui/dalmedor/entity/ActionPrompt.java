/*
 * Holds up to three localized prompt texts (open, close and a general prompt), each a Description,
 * and converts them between JSON, Gson and Parcel forms. parse fills the object from an org.json
 * object and returns it for chaining, and serialize builds the same JSON shape back. The getters
 * turn each Description into one string through getSpecificResourceByLanguage. A prompt that is
 * missing stays null inside the object and comes out of its getter as an empty string.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionPrompt implements Parcelable, ObjectParser<ActionPrompt> {
    /**
     * These keys match the SerializedName values, so parse, serialize and Gson all use one JSON
     * shape.
     */
    private static final String KEY_OPEN_PROMPT = "openPrompt";
    private static final String KEY_CLOSE_PROMPT = "closePrompt";
    private static final String KEY_PROMPT = "prompt";
    public static final Creator<ActionPrompt> CREATOR = new Creator<ActionPrompt>() {
        @Override
        public ActionPrompt createFromParcel(Parcel in) {
            return new ActionPrompt(in);
        }

        @Override
        public ActionPrompt[] newArray(int size) {
            return new ActionPrompt[size];
        }
    };
    @SerializedName("openPrompt")
    private Description mOpenPrompt;
    @SerializedName("closePrompt")
    private Description mClosePrompt;
    @SerializedName("prompt")
    private Description mPrompt;

    public ActionPrompt() {
    }

    /**
     * Reads close, open, then prompt, the same order writeToParcel uses. Description's class
     * loader is passed so the nested Parcelables can be rebuilt.
     */
    protected ActionPrompt(Parcel in) {
        mClosePrompt = in.readParcelable(Description.class.getClassLoader());
        mOpenPrompt = in.readParcelable(Description.class.getClassLoader());
        mPrompt = in.readParcelable(Description.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null Description gives an empty string, so callers need no null check.
     */
    public String getClosePrompt() {
        return mClosePrompt == null ? "" : mClosePrompt.getSpecificResourceByLanguage();
    }

    public String getOpenPrompt() {
        return mOpenPrompt == null ? "" : mOpenPrompt.getSpecificResourceByLanguage();
    }

    public String getPrompt() {
        return mPrompt == null ? "" : mPrompt.getSpecificResourceByLanguage();
    }

    /**
     * Only non-null prompts are written, so an empty ActionPrompt serializes to {}. A
     * JSONException is logged and the partly filled object is still returned.
     */
    public JSONObject serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (mClosePrompt != null) {
                jsonObject.put(KEY_CLOSE_PROMPT, mClosePrompt.serialize());
            }
            if (mOpenPrompt != null) {
                jsonObject.put(KEY_OPEN_PROMPT, mOpenPrompt.serialize());
            }
            if (mPrompt != null) {
                jsonObject.put(KEY_PROMPT, mPrompt.serialize());
            }
        } catch (JSONException e) {
            Logger.error("serialize ActionPrompt", e);
        }

        return jsonObject;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeParcelable(mClosePrompt, flags);
        dest.writeParcelable(mOpenPrompt, flags);
        dest.writeParcelable(mPrompt, flags);
    }

    @Override
    public ActionPrompt parse(JSONObject object) {
        if (object != null) {
            mClosePrompt = new Description().parse(object.optJSONObject(KEY_CLOSE_PROMPT));
            mOpenPrompt = new Description().parse(object.optJSONObject(KEY_OPEN_PROMPT));
            mPrompt = new Description().parse(object.optJSONObject(KEY_PROMPT));
        }
        return this;
    }
}
