/*
 * Models one key entry that moves between processes as a Parcel and between components as JSON.
 * For a Parcel, the sender runs writeToParcel and the receiver runs the CREATOR, which goes
 * through the protected constructor and readFromParcel. For JSON, data goes out through serialize
 * and comes back through parse, which fills an existing instance. Gson can also map the class
 * directly through the field annotations.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyItem implements Parcelable, ObjectParser<KeyItem> {
    private static final String KEY_CREATE_TIME = "createTime";
    private static final String KEY_DESC = "key_Desc";
    private static final String KEY_ICON_URL = "keyIconUrl";
    private static final String KEY_NO = "keyNo";
    private static final String KEY_TITLE = "keyTitle";
    /**
     * Required by the Parcelable contract; Android uses it to rebuild single instances and typed
     * arrays when unparceling.
     */
    public static final Parcelable.Creator<KeyItem> CREATOR = new Parcelable.Creator<KeyItem>() {
        @Override // android.os.Parcelable.Creator
        public KeyItem createFromParcel(Parcel parcel) {
            return new KeyItem(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public KeyItem[] newArray(int size) {
            return new KeyItem[size];
        }
    };

    @SerializedName("createTime")
    private String mCreateTime;

    /**
     * Gson maps this field under keyDesc, while serialize and parse use the key key_Desc.
     */
    @SerializedName("keyDesc")
    private String mKeyDesc;

    @SerializedName("keyIconUrl")
    private String mKeyIconUrl;

    @SerializedName("keyNo")
    private String mKeyNo;

    @SerializedName("keyTitle")
    private String mKeyTitle;

    public KeyItem() {
    }

    /**
     * Returns 0 because no file descriptors are written into the parcel.
     */
    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    public String getCreateTime() {
        return this.mCreateTime;
    }

    public String getKeyDesc() {
        return this.mKeyDesc;
    }

    public String getKeyIconUrl() {
        return this.mKeyIconUrl;
    }

    public String getKeyNo() {
        return this.mKeyNo;
    }

    public String getKeyTitle() {
        return this.mKeyTitle;
    }

    /**
     * Reads the strings in the same order writeToParcel writes them: key number, title,
     * description, create time, icon URL. Changing either order without the other shifts values
     * into the wrong fields.
     */
    public void readFromParcel(Parcel parcel) {
        this.mKeyNo = parcel.readString();
        this.mKeyTitle = parcel.readString();
        this.mKeyDesc = parcel.readString();
        this.mCreateTime = parcel.readString();
        this.mKeyIconUrl = parcel.readString();
    }

    /**
     * Null fields are left out, because putting a null value removes that key. A JSONException is
     * logged, and the object built so far is returned.
     */
    public JSONObject serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("keyNo", this.mKeyNo);
            jsonObject.put("keyTitle", this.mKeyTitle);
            jsonObject.put("key_Desc", this.mKeyDesc);
            jsonObject.put("createTime", this.mCreateTime);
            jsonObject.put("keyIconUrl", this.mKeyIconUrl);
        } catch (JSONException e) {
            Logger.e("serialize keyItem", e);
        }
        return jsonObject;
    }

    public void setCreateTime(String createTime) {
        this.mCreateTime = createTime;
    }

    public void setKeyDesc(String keyDesc) {
        this.mKeyDesc = keyDesc;
    }

    public void setKeyIconUrl(String keyIconUrl) {
        this.mKeyIconUrl = keyIconUrl;
    }

    public void setKeyNo(String keyNo) {
        this.mKeyNo = keyNo;
    }

    public void setKeyTitle(String keyTitle) {
        this.mKeyTitle = keyTitle;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mKeyNo);
        parcel.writeString(this.mKeyTitle);
        parcel.writeString(this.mKeyDesc);
        parcel.writeString(this.mCreateTime);
        parcel.writeString(this.mKeyIconUrl);
    }

    protected KeyItem(Parcel parcel) {
        readFromParcel(parcel);
    }

    /**
     * Overwrites this instance's fields and returns it, so it can be chained after new KeyItem().
     * optString turns a missing key into an empty string, and a null object leaves the fields
     * untouched.
     */
    @Override // com.miui.dalmedor.entity.ObjectParser
    public KeyItem parse(JSONObject jsonObject) {
        if (jsonObject != null) {
            this.mKeyNo = jsonObject.optString("keyNo");
            this.mKeyDesc = jsonObject.optString("key_Desc");
            this.mKeyTitle = jsonObject.optString("keyTitle");
            this.mCreateTime = jsonObject.optString("createTime");
            this.mKeyIconUrl = jsonObject.optString("keyIconUrl");
        }
        return this;
    }
}
