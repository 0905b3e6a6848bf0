package com.miui.dalmedor.entity;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The texts and pictures the server gives for showing a card product: backgrounds, descriptions,
 * the card face and its font colour.
 */
public class CardUIInfo implements Parcelable {
    private static final String KEY_CARD_DESC = "cardDesc";
    private static final String KEY_NEW_CARD_DETAIL_DESC = "newCardDetailDesc";
    private static final String KEY_DISCOUNT_DESC = "cardDiscountDesc";
    private static final String KEY_SUPPORTED_CITY_DESC = "supportedCityDesc";
    private static final String KEY_SIMPLE_SUPPORT_AREAS_DESC = "simpleSupportAreasDesc";
    private static final String KEY_SIMPLE_RIDE_DISCOUNT_DESC = "simpleRideDiscountDesc";
    private static final String KEY_FAMILY_DESC_1 = "familyDesc1";
    private static final String KEY_FAMILY_DESC_2 = "familyDesc2";
    private static final String KEY_LOGO_URL = "cardLogoUrl";
    private static final String KEY_BG_URL = "cardBgUrl";
    private static final String KEY_ISSUED_LIST_BG_HD_URL = "cardIssuedListBgHdUrl";
    private static final String KEY_GIF_BG_HD_URL = "cardGifBgHdUrl";
    private static final String KEY_PRE_ISSUED_DETAIL_BG_URL = "preIssuedDetailBgUrl";
    private static final String KEY_PERSONAL_CARD_FACE = "personalCardFace";
    private static final String KEY_FONT_COLOR = "cardFaceFontColor";
    private static final String KEY_THEME_FG_ARTS = "themeFgArts";

    public String mCardDesc;
    public String mNewCardDetailDesc;
    public String mCardDiscountDesc;
    public String mSupportedCityDesc;
    public String mSimpleSupportAreasDesc;
    public String mSimpleRideDiscountDesc;
    public String mFamilyDesc1;
    public String mFamilyDesc2;
    public String mCardLogoUrl;
    public String mCardBgUrl;
    public String mCardIssuedListBgHdUrl;
    public String mCardGifBgHdUrl;
    public String mPreIssuedDetailBgUrl;
    public String mPersonalCardFace;
    private String mCardFaceFontColor;
    // card-logo type -> foreground art for themes
    private Map<String, String> mThemeFgArts = new HashMap<>();

    public CardUIInfo() {
    }

    protected CardUIInfo(Parcel in) {
        mCardDesc = in.readString();
        mNewCardDetailDesc = in.readString();
        mCardDiscountDesc = in.readString();
        mSupportedCityDesc = in.readString();
        mSimpleSupportAreasDesc = in.readString();
        mSimpleRideDiscountDesc = in.readString();
        mFamilyDesc1 = in.readString();
        mFamilyDesc2 = in.readString();
        mCardLogoUrl = in.readString();
        mCardBgUrl = in.readString();
        mCardIssuedListBgHdUrl = in.readString();
        mCardGifBgHdUrl = in.readString();
        mPreIssuedDetailBgUrl = in.readString();
        mPersonalCardFace = in.readString();
        mCardFaceFontColor = in.readString();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            mThemeFgArts.put(in.readString(), in.readString());
        }
    }

    public static final Creator<CardUIInfo> CREATOR = new Creator<CardUIInfo>() {
        @Override
        public CardUIInfo createFromParcel(Parcel in) {
            return new CardUIInfo(in);
        }

        @Override
        public CardUIInfo[] newArray(int size) {
            return new CardUIInfo[size];
        }
    };

    /** The background to show: the issued-list HD picture, else the plain background. */
    public String getBackground() {
        return TextUtils.isEmpty(mCardIssuedListBgHdUrl) ? mCardBgUrl : mCardIssuedListBgHdUrl;
    }

    /** The font colour for text drawn on the card face; white when none or not a colour. */
    public int getCardFaceFontColor() {
        if (!TextUtils.isEmpty(mCardFaceFontColor)) {
            try {
                return Color.parseColor(mCardFaceFontColor);
            } catch (IllegalArgumentException e) {
                // not a colour: fall through to the default
            }
        }
        return Color.WHITE;
    }

    public void setCardFaceFontColor(String color) {
        mCardFaceFontColor = color;
    }

    public String getThemeFgArt(String cardLogoType) {
        return mThemeFgArts.get(cardLogoType);
    }

    public static CardUIInfo parse(JSONObject json) {
        CardUIInfo info = new CardUIInfo();
        if (json == null) {
            return info;
        }
        info.mCardDesc = json.optString(KEY_CARD_DESC, null);
        info.mNewCardDetailDesc = json.optString(KEY_NEW_CARD_DETAIL_DESC, null);
        info.mCardDiscountDesc = json.optString(KEY_DISCOUNT_DESC, null);
        info.mSupportedCityDesc = json.optString(KEY_SUPPORTED_CITY_DESC, null);
        info.mSimpleSupportAreasDesc = json.optString(KEY_SIMPLE_SUPPORT_AREAS_DESC, null);
        info.mSimpleRideDiscountDesc = json.optString(KEY_SIMPLE_RIDE_DISCOUNT_DESC, null);
        info.mFamilyDesc1 = json.optString(KEY_FAMILY_DESC_1, null);
        info.mFamilyDesc2 = json.optString(KEY_FAMILY_DESC_2, null);
        info.mCardLogoUrl = json.optString(KEY_LOGO_URL, null);
        info.mCardBgUrl = json.optString(KEY_BG_URL, null);
        info.mCardIssuedListBgHdUrl = json.optString(KEY_ISSUED_LIST_BG_HD_URL, null);
        info.mCardGifBgHdUrl = json.optString(KEY_GIF_BG_HD_URL, null);
        info.mPreIssuedDetailBgUrl = json.optString(KEY_PRE_ISSUED_DETAIL_BG_URL, null);
        info.mPersonalCardFace = json.optString(KEY_PERSONAL_CARD_FACE, null);
        info.mCardFaceFontColor = json.optString(KEY_FONT_COLOR, null);
        JSONObject arts = json.optJSONObject(KEY_THEME_FG_ARTS);
        if (arts != null) {
            Iterator<String> keys = arts.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                info.mThemeFgArts.put(key, arts.optString(key));
            }
        }
        return info;
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_CARD_DESC, mCardDesc);
            json.put(KEY_NEW_CARD_DETAIL_DESC, mNewCardDetailDesc);
            json.put(KEY_DISCOUNT_DESC, mCardDiscountDesc);
            json.put(KEY_SUPPORTED_CITY_DESC, mSupportedCityDesc);
            json.put(KEY_SIMPLE_SUPPORT_AREAS_DESC, mSimpleSupportAreasDesc);
            json.put(KEY_SIMPLE_RIDE_DISCOUNT_DESC, mSimpleRideDiscountDesc);
            json.put(KEY_FAMILY_DESC_1, mFamilyDesc1);
            json.put(KEY_FAMILY_DESC_2, mFamilyDesc2);
            json.put(KEY_LOGO_URL, mCardLogoUrl);
            json.put(KEY_BG_URL, mCardBgUrl);
            json.put(KEY_ISSUED_LIST_BG_HD_URL, mCardIssuedListBgHdUrl);
            json.put(KEY_GIF_BG_HD_URL, mCardGifBgHdUrl);
            json.put(KEY_PRE_ISSUED_DETAIL_BG_URL, mPreIssuedDetailBgUrl);
            json.put(KEY_PERSONAL_CARD_FACE, mPersonalCardFace);
            json.put(KEY_FONT_COLOR, mCardFaceFontColor);
            if (!mThemeFgArts.isEmpty()) {
                json.put(KEY_THEME_FG_ARTS, new JSONObject(mThemeFgArts));
            }
        } catch (JSONException e) {
            // values are strings only
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCardDesc);
        dest.writeString(mNewCardDetailDesc);
        dest.writeString(mCardDiscountDesc);
        dest.writeString(mSupportedCityDesc);
        dest.writeString(mSimpleSupportAreasDesc);
        dest.writeString(mSimpleRideDiscountDesc);
        dest.writeString(mFamilyDesc1);
        dest.writeString(mFamilyDesc2);
        dest.writeString(mCardLogoUrl);
        dest.writeString(mCardBgUrl);
        dest.writeString(mCardIssuedListBgHdUrl);
        dest.writeString(mCardGifBgHdUrl);
        dest.writeString(mPreIssuedDetailBgUrl);
        dest.writeString(mPersonalCardFace);
        dest.writeString(mCardFaceFontColor);
        dest.writeInt(mThemeFgArts.size());
        for (Map.Entry<String, String> entry : mThemeFgArts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }
}
