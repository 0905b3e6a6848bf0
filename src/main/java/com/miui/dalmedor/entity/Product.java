/*
 * Models one product's display and capability data: card art, names, intro and legal links, font
 * color, RKE entries, and flags for PEPS, UWB, vehicle RKE scanning, key name display and
 * renaming. Values arrive in one of three ways. Gson fills fields through their SerializedName
 * keys, parse reads an org.json object, and the Parcel constructor rebuilds an instance written by
 * writeToParcel. serialize writes the same keys that parse reads, so a parse followed by serialize
 * keeps every key. Apart from setUWBSupported, fields change only through these three paths.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Parcelable, ObjectParser<Product> {

    private static final String SUPPORT_UWB = "supportUWB";

    public static final String KEY_CARD_ART = "cardArt";
    private static final String SUPPORT_VEHICLE_RKE = "getVehicleSupportedRke";
    private static final String SUPPORT_PEPS = "supportPEPS";
    public static final String KEY_RKE = "rkeFunctions";
    public static final String KEY_PRODUCT_NAME = "productName";
    public static final String KEY_SHOW_KEY_NAME = "showKeyName";
    public static final String KEY_INTRO_NAME = "introName";
    public static final String KEY_USER_AGREEMENT = "userAgreement";
    public static final String KEY_INTRO_LINK = "introLink";
    public static final String KEY_PRIVACY_POLICY = "privacyPolicy";
    public static final String KEY_SUPPORT_RENAME = "supportRename";

    /**
     * getRKEs returns only entries whose type equals one of these strings, compared
     * case-sensitively. Arrays.asList makes this list fixed-size, so add or remove on it throws
     * UnsupportedOperationException.
     */
    public static List<String> sRKEType = Arrays.asList("trigger", "toggle");

    /**
     * Rebuilds a Product through the protected Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
    public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel source) {
            return new Product(source);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    @SerializedName(KEY_CARD_ART)
    private String mCardArt;

    @SerializedName(KEY_SHOW_KEY_NAME)
    private boolean isShowKeyName = false;

    @SerializedName(SUPPORT_PEPS)
    private boolean isPEPSSupported = false;

    @SerializedName(SUPPORT_VEHICLE_RKE)
    private boolean isScanVehicleRKESupported = false;

    @SerializedName("supportRename")
    private boolean mSupportRename = false;

    @SerializedName(KEY_PRODUCT_NAME)
    private String mProductName;

    @SerializedName(KEY_INTRO_NAME)
    private String mIntroName;

    @SerializedName("fontColor")
    private String mFontColor;

    @SerializedName(KEY_INTRO_LINK)
    private String mIntroLink;

    @SerializedName(KEY_PRIVACY_POLICY)
    private String mPrivacyPolicy;

    @SerializedName(KEY_USER_AGREEMENT)
    private String mUserAgreement;

    /**
     * Raw list as read, which may hold RKE types that getRKEs filters out. It is null after the
     * no-arg constructor or when Gson finds no such key; parse always sets it to a non-null list.
     */
    @SerializedName(KEY_RKE)
    private List<RKE> mRKE;

    @SerializedName(SUPPORT_UWB)
    private boolean isUWBSupported;

    public Product() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCardArt() {
        return mCardArt;
    }

    public String getFontColor() {
        return mFontColor;
    }

    public String getIntroLink() {
        return mIntroLink;
    }

    public String getIntroName() {
        return mIntroName;
    }

    public String getPrivacyPolicy() {
        return mPrivacyPolicy;
    }

    public String getProductName() {
        return mProductName;
    }

    /**
     * Builds a new list on each call, so callers cannot change mRKE through the result, and a null
     * mRKE yields an empty list. Example: stored types trigger, other and toggle give a
     * two-element result.
     */
    public List<RKE> getRKEs() {
        List<RKE> result = new ArrayList<>();
        if (mRKE != null) {
            for (RKE rke : mRKE) {
                if (sRKEType.contains(rke.getRKEType())) {
                    result.add(rke);
                }
            }
        }
        return result;
    }

    public String getUserAgreement() {
        return mUserAgreement;
    }

    public boolean isPEPSSupported() {
        return isPEPSSupported;
    }

    /**
     * True when either PEPS or UWB is supported; for example, PEPS false and UWB true gives true.
     */
    public boolean isPassiveEntrySupported() {
        return isPEPSSupported || isUWBSupported;
    }

    public boolean isScanVehicleRKESupported() {
        return isScanVehicleRKESupported;
    }

    public boolean isShowKeyName() {
        return isShowKeyName;
    }

    public boolean isSupportRename() {
        return mSupportRename;
    }

    public boolean isUWBSupported() {
        return isUWBSupported;
    }

    /**
     * Writes every field under the keys parse reads. The RKE key is always present, as an empty
     * array when mRKE is null, while a null string makes org.json drop its key. On a JSONException
     * the error is logged and the object built so far is returned.
     */
    public JSONObject serialize() {
        JSONObject result = new JSONObject();
        try {
            result.put(KEY_CARD_ART, mCardArt);
            result.put(KEY_PRODUCT_NAME, mProductName);
            result.put(KEY_SHOW_KEY_NAME, isShowKeyName);
            JSONArray rkeJSONArray = new JSONArray();
            if (mRKE != null) {
                for (RKE rke : mRKE) {
                    rkeJSONArray.put(rke.serialize());
                }
            }
            result.put(KEY_RKE, rkeJSONArray);
            result.put(KEY_INTRO_NAME, mIntroName);
            result.put(KEY_INTRO_LINK, mIntroLink);
            result.put(KEY_USER_AGREEMENT, mUserAgreement);
            result.put(KEY_PRIVACY_POLICY, mPrivacyPolicy);
            result.put(KEY_SUPPORT_RENAME, mSupportRename);
            result.put(SUPPORT_VEHICLE_RKE, isScanVehicleRKESupported);
            result.put("fontColor", mFontColor);
            result.put(SUPPORT_UWB, isUWBSupported);
            result.put(SUPPORT_PEPS, isPEPSSupported);
        } catch (JSONException e) {
            Logger.error("serialize product", e);
        }
        return result;
    }

    /**
     * The only setter, so UWB support can be changed after the product has been loaded.
     */
    public void setUWBSupported(boolean supported) {
        isUWBSupported = supported;
    }

    /**
     * The write order must match Product(Parcel) exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCardArt);
        dest.writeTypedList(mRKE);
        dest.writeString(mProductName);
        dest.writeByte((byte) (isShowKeyName ? 1 : 0));
        dest.writeString(mIntroName);
        dest.writeString(mIntroLink);
        dest.writeString(mPrivacyPolicy);
        dest.writeString(mUserAgreement);
        dest.writeByte((byte) (isScanVehicleRKESupported ? 1 : 0));
        dest.writeByte((byte) (isUWBSupported ? 1 : 0));
        dest.writeByte((byte) (mSupportRename ? 1 : 0));
        dest.writeByte((byte) (isPEPSSupported ? 1 : 0));
        dest.writeString(mFontColor);
    }

    /**
     * Each boolean comes back from a single byte, and any non-zero byte means true. A list that
     * writeTypedList wrote as null is read back as null, not as an empty list.
     */
    protected Product(Parcel in) {
        mCardArt = in.readString();
        mRKE = in.createTypedArrayList(RKE.CREATOR);
        mProductName = in.readString();
        isShowKeyName = in.readByte() != 0;
        mIntroName = in.readString();
        mIntroLink = in.readString();
        mPrivacyPolicy = in.readString();
        mUserAgreement = in.readString();
        isScanVehicleRKESupported = in.readByte() != 0;
        isUWBSupported = in.readByte() != 0;
        mSupportRename = in.readByte() != 0;
        isPEPSSupported = in.readByte() != 0;
        mFontColor = in.readString();
    }

    @Override
    public Product parse(JSONObject source) {
        if (source != null) {
            mCardArt = source.optString(KEY_CARD_ART);
            mProductName = source.optString(KEY_PRODUCT_NAME);
            isShowKeyName = source.optBoolean(KEY_SHOW_KEY_NAME);
            JSONArray array = source.optJSONArray(KEY_RKE);
            if (array == null) {
                // Collections.EMPTY_LIST is immutable, so adding to mRKE after this branch throws
                // UnsupportedOperationException.
                mRKE = Collections.EMPTY_LIST;
            } else {
                mRKE = new ArrayList<>();
                // The try wraps the whole loop. An element that is not a JSON object makes
                // getJSONObject throw, and parsing stops there while keeping the entries before
                // it. Example: [obj, 5, obj] keeps only the first RKE.
                try {
                    for (int i = 0; i < array.length(); ++i) {
                        RKE tempRKE = new RKE();
                        tempRKE.parse(array.getJSONObject(i));
                        mRKE.add(tempRKE);
                    }
                } catch (JSONException e) {
                    Logger.error("parse rke", e);
                }
            }
            mIntroName = source.optString(KEY_INTRO_NAME);
            mIntroLink = source.optString(KEY_INTRO_LINK);
            mUserAgreement = source.optString(KEY_USER_AGREEMENT);
            mPrivacyPolicy = source.optString(KEY_PRIVACY_POLICY);
            mSupportRename = source.optBoolean(KEY_SUPPORT_RENAME);
            isScanVehicleRKESupported = source.optBoolean(SUPPORT_VEHICLE_RKE);
            mFontColor = source.optString("fontColor");
            isUWBSupported = source.optBoolean(SUPPORT_UWB);
            isPEPSSupported = source.optBoolean(SUPPORT_PEPS);
        }
        return this;
    }

}
