package com.miui.dalmedor.entity;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import response.BaseResponse;

/**
 * The client configuration the server sends for one card type: each config key holds one item
 * whose content is a text or a JSON document (banners, tips, links, switches).
 */
public class ConfigInfo extends BaseResponse {
    @SerializedName("data")
    private Map<String, ConfigItem> mConfigMap;

    /** One configured value; mCardName is the card type it belongs to ("ALL" for every card). */
    public static class ConfigItem {
        @SerializedName("cardName")
        public String mCardName;
        @SerializedName("content")
        public String mContent;
    }

    /** A banner: picture, link and texts with their sizes and colours (dark-mode variants too). */
    public static class BannerInfo {
        @SerializedName("bannerImg")
        public String mBannerImg;
        @SerializedName("bannerImgDark")
        public String mBannerImgDark;
        @SerializedName("bannerLink")
        public String mBannerLink;
        @SerializedName("title")
        public String mTitle;
        @SerializedName("titleSize")
        public int mTitleSize;
        @SerializedName("titleColor")
        public String mTitleColor;
        @SerializedName("titleColorDark")
        public String mTitleColorDark;
        @SerializedName("description")
        public String mDescription;
        @SerializedName("descriptionSize")
        public int mDescriptionSize;
        @SerializedName("descriptionColor")
        public String mDescriptionColor;
        @SerializedName("descriptionColorDark")
        public String mDescriptionColorDark;
        @SerializedName("backgroundColor")
        public String mBackgroundColor;
        @SerializedName("backgroundColorDark")
        public String mBackgroundColorDark;

        private static boolean isDarkMode(Context context) {
            return context != null && (context.getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }

        // The dark-mode value when the phone is in dark mode and one is configured.
        private static String pick(Context context, String light, String dark) {
            return isDarkMode(context) && !TextUtils.isEmpty(dark) ? dark : light;
        }

        public String getBannerImgURL(Application application) {
            return pick(application, mBannerImg, mBannerImgDark);
        }

        public String getTitleColor(Context context) {
            return pick(context, mTitleColor, mTitleColorDark);
        }

        public String getDescriptionColor(Context context) {
            return pick(context, mDescriptionColor, mDescriptionColorDark);
        }

        public String getBackgroundColor(Context context) {
            return pick(context, mBackgroundColor, mBackgroundColorDark);
        }

        @Override
        public String toString() {
            return "BannerInfo{img=" + mBannerImg + ", link=" + mBannerLink + ", title=" + mTitle + "}";
        }
    }

    /** The companion app of a card shown in the card's details: logo, titles and its link. */
    public static class CardAppInfo implements Parcelable {
        @SerializedName("cardAppLogoUrl")
        public String mCardAppLogoUrl;
        @SerializedName("cardAppTitle")
        public String mCardAppTitle;
        @SerializedName("cardAppSubTitle")
        public String mCardAppSubTitle;
        @SerializedName("footerLink")
        public String mFooterLink;

        public CardAppInfo() {
        }

        protected CardAppInfo(Parcel in) {
            mCardAppLogoUrl = in.readString();
            mCardAppTitle = in.readString();
            mCardAppSubTitle = in.readString();
            mFooterLink = in.readString();
        }

        public static final Creator<CardAppInfo> CREATOR = new Creator<CardAppInfo>() {
            @Override
            public CardAppInfo createFromParcel(Parcel in) {
                return new CardAppInfo(in);
            }

            @Override
            public CardAppInfo[] newArray(int size) {
                return new CardAppInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mCardAppLogoUrl);
            dest.writeString(mCardAppTitle);
            dest.writeString(mCardAppSubTitle);
            dest.writeString(mFooterLink);
        }
    }

    /** A common question about transit cards; link type 0 opens a web page, 1 an intent URI. */
    public static class TrafficCardProblemInfo {
        @SerializedName("content")
        public String mContent;
        @SerializedName("link")
        public String mLink;
        @SerializedName("linkType")
        public int mLinkType;
    }

    /** An extra option shown for bank cards: its name and the URI it opens. */
    public static class MiPayBankOptionInfo {
        @SerializedName("optionName")
        public String mOptionName;
        @SerializedName("uri")
        public String mUri;
    }

    /** The bank discount page: its name and link. */
    public static class MiPayBankDiscountInfo {
        @SerializedName("discountName")
        public String mDiscountName;
        @SerializedName("discountUrl")
        public String mDiscountUrl;
    }

    /** The guide shown for a bank card's installment service: its name and link. */
    public static class MiPayRendaFenInfo {
        @SerializedName("guideName")
        public String mGuideName;
        @SerializedName("guideUrl")
        public String mGuideUrl;
    }

    /** Timeouts of the smart card selection, in milliseconds. */
    public static class SelectCardConfig {
        @SerializedName("firstSelectCardTimeout")
        private long mFirstSelectCardTimeout;
        @SerializedName("selectCardIntervalTimeout")
        private long mSelectCardIntervalTimeout;

        public long getFirstSelectCardTimeout() {
            return mFirstSelectCardTimeout;
        }

        public long getSelectCardIntervalTimeout() {
            return mSelectCardIntervalTimeout;
        }
    }

    /** From which system version on the geofence status can be asked for. */
    public static class GeofenceFeatureConfig {
        @SerializedName("supportGetFenceStatusVersion")
        private int mSupportGetFenceStatusVersion;

        public int getSupportGetFenceStatusVersion() {
            return mSupportGetFenceStatusVersion;
        }
    }

    /** Car keys that disturb copied door cards: CCC keys by brand id, others by product id (regexes). */
    public static class CarKeysInConflictWithM1 {
        @SerializedName("ccc")
        private ConflictCccCarKeyList mCcc;
        @SerializedName("traditional")
        private ConflictTraditionalCarKeyList mTraditional;

        public static class ConflictCccCarKeyList {
            @SerializedName("brandIdList")
            private List<String> mBrandIdList;

            public List<String> getBrandIdList() {
                return mBrandIdList;
            }
        }

        public static class ConflictTraditionalCarKeyList {
            @SerializedName("productIdList")
            private List<String> mProductIdList;

            public List<String> getProductIdList() {
                return mProductIdList;
            }
        }

        public ConflictCccCarKeyList getCcc() {
            return mCcc;
        }

        public ConflictTraditionalCarKeyList getTraditional() {
            return mTraditional;
        }
    }

    /** The configured items by config key; null when the response had none. */
    public Map<String, ConfigItem> getConfigMap() {
        return mConfigMap;
    }

    /** The content of this config key, or null. */
    public String getContentByConfigKey(String key) {
        if (mConfigMap == null) {
            return null;
        }
        ConfigItem item = mConfigMap.get(key);
        return item == null ? null : item.mContent;
    }

    /** The content of this key read as a T; a String is the content itself. Null if absent or bad. */
    @SuppressWarnings("unchecked")
    public <T> T getInfo(String key, Class<T> clazz) {
        String content = getContentByConfigKey(key);
        if (clazz == String.class) {
            return (T) content;
        }
        return getInfo(key, (Type) clazz);
    }

    @SuppressWarnings("unchecked")
    public <T> T getInfo(String key, Type type) {
        String content = getContentByConfigKey(key);
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return (T) new Gson().fromJson(content, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** The banners configured under the key; none when the key is absent or unreadable. */
    public List<BannerInfo> getBannerList(String key) {
        List<BannerInfo> banners = getInfo(key, new TypeToken<List<BannerInfo>>() {
        }.getType());
        return banners == null ? new ArrayList<>() : banners;
    }

    public CardAppInfo getCardAppInfo(String key) {
        return getInfo(key, CardAppInfo.class);
    }

    public List<TrafficCardProblemInfo> getProblemList(String key) {
        return getInfo(key, new TypeToken<List<TrafficCardProblemInfo>>() {
        }.getType());
    }

    /** Whether the feature under this key is on for the card type: its content lists the types. */
    public boolean getSupportFeature(String key, String cardType) {
        List<String> types = getInfo(key, new TypeToken<List<String>>() {
        }.getType());
        return types != null && (types.contains(cardType) || types.contains("ALL"));
    }

    @Override
    public String toString() {
        return "ConfigInfo{" + mConfigMap + "}";
    }
}
