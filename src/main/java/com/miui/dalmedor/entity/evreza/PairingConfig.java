/*
 * Holds pairing UI settings that Gson parses and Android components pass around as a Parcelable.
 * The settings are flags for the end, in-wallet and prompt screens, the prompt title and message,
 * and an end screen made of items with a picture URL and localized titles. Each nested type writes
 * its fields to a Parcel and reads them back in the same order, so a change on one side must be
 * mirrored on the other. Titles and subtitles are resolved from the default locale when requested,
 * not when parsed.
 */
package com.miui.dalmedor.entity.evreza;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PairingConfig implements Parcelable {
    public static final Creator<PairingConfig> CREATOR = new Creator<PairingConfig>() {
        public PairingConfig createFromParcel(Parcel in) {
            return new PairingConfig(in);
        }

        public PairingConfig[] newArray(int size) {
            return new PairingConfig[size];
        }
    };
    @SerializedName("enablePairingEndUI")
    private boolean isSupportPairingEndUI;
    @SerializedName("supportPairingInWallet")
    private boolean isSupportPairingInWallet;
    @SerializedName("enablePromptUI")
    private boolean isSupportPromptUI;
    /**
     * The prompt texts are held in fields with OP guide names but are read from promptUIMessage
     * and promptUITitle.
     */
    @SerializedName("promptUIMessage")
    private String mOPGuideUIDesc;
    @SerializedName("promptUITitle")
    private String mOPGuideUITitle;
    @SerializedName("pairingEndUI")
    private PairingEndUI mPairingEndUI;

    public static class PairingEndUI implements Parcelable {
        public static final Creator<PairingEndUI> CREATOR = new Creator<PairingEndUI>() {
            public PairingEndUI createFromParcel(Parcel in) {
                return new PairingEndUI(in);
            }

            public PairingEndUI[] newArray(int size) {
                return new PairingEndUI[size];
            }
        };
        /**
         * The JSON key "item" holds the end screen items; the list is null when absent until
         * getIntroductionItems replaces it.
         */
        @SerializedName("item")
        private List<PairingEndUIItem> mItems;

        public int describeContents() {
            return 0;
        }

        protected PairingEndUI(Parcel in) {
            // Pairs with writeTypedList below; a null list written there comes back as null here.
            this.mItems = in.createTypedArrayList(PairingEndUIItem.CREATOR);
        }

        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeTypedList(this.mItems);
        }

        /**
         * Replaces a null list with an empty one and stores it, so later calls, and any changes
         * callers make, share that one list.
         */
        public List<PairingEndUIItem> getIntroductionItems() {
            if (this.mItems == null) {
                this.mItems = new ArrayList();
            }
            return this.mItems;
        }
    }

    public static class PairingEndUIItem implements Parcelable {
        public static final Creator<PairingEndUIItem> CREATOR = new Creator<PairingEndUIItem>() {
            public PairingEndUIItem createFromParcel(Parcel in) {
                return new PairingEndUIItem(in);
            }

            public PairingEndUIItem[] newArray(int size) {
                return new PairingEndUIItem[size];
            }
        };
        @SerializedName("type")
        private String mType;
        @SerializedName("pictureUrl")
        private String mUrl;
        @SerializedName("mainTitle")
        private Description mTitle;
        @SerializedName("subTitle")
        private Description mSubtitle;

        public int describeContents() {
            return 0;
        }

        /**
         * Reads type, URL, title and subtitle in the order writeToParcel writes them; either
         * Description may come back null.
         */
        protected PairingEndUIItem(Parcel in) {
            this.mType = in.readString();
            this.mUrl = in.readString();
            this.mTitle = (Description) in.readParcelable(Description.class.getClassLoader());
            this.mSubtitle = (Description) in.readParcelable(Description.class.getClassLoader());
        }

        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(this.mType);
            dest.writeString(this.mUrl);
            dest.writeParcelable(this.mTitle, flags);
            dest.writeParcelable(this.mSubtitle, flags);
        }

        /**
         * Chooses by country first, then by language, ignoring case in both checks. Country CN
         * with language zh gives mChs, CN with any other language gives mEn, TW gives mCht
         * whatever the language, and every other country, such as HK or US, gives mEn.
         */
        private String getSpecificResourceByLanguage(Description description) {
            String country = Locale.getDefault().getCountry();
            if ("cn".equalsIgnoreCase(country)) {
                return "zh".equalsIgnoreCase(Locale.getDefault().getLanguage()) ? description.mChs : description.mEn;
            } else if ("tw".equalsIgnoreCase(country)) {
                return description.mCht;
            } else {
                return description.mEn;
            }
        }

        public String getTitle() {
            return getSpecificResourceByLanguage(this.mTitle);
        }

        public String getSubtitle() {
            return getSpecificResourceByLanguage(this.mSubtitle);
        }

        public String getUrl() {
            return this.mUrl;
        }
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Must read in exactly the order writeToParcel writes: end UI flag, end UI, in-wallet flag,
     * prompt flag, then title and message. Each flag is one byte, and any nonzero byte reads as
     * true.
     */
    protected PairingConfig(Parcel in) {
        boolean z = true;
        this.isSupportPairingEndUI = in.readByte() != (byte) 0;
        this.mPairingEndUI = (PairingEndUI) in.readParcelable(PairingEndUI.class.getClassLoader());
        this.isSupportPairingInWallet = in.readByte() != (byte) 0;
        // z starts as true and is cleared only for a zero byte, which gives the same rule as the
        // two flags above.
        if (in.readByte() == (byte) 0) {
            z = false;
        }
        this.isSupportPromptUI = z;
        this.mOPGuideUITitle = in.readString();
        this.mOPGuideUIDesc = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.isSupportPairingEndUI ? 1 : 0));
        dest.writeParcelable(this.mPairingEndUI, flags);
        dest.writeByte((byte) (this.isSupportPairingInWallet ? 1 : 0));
        dest.writeByte((byte) (this.isSupportPromptUI ? 1 : 0));
        dest.writeString(this.mOPGuideUITitle);
        dest.writeString(this.mOPGuideUIDesc);
    }

    public List<PairingEndUIItem> getIntroductionItems() {
        // Without an end UI, a new empty list is returned each time and is not kept, so additions
        // to it are lost; the list from PairingEndUI, by contrast, is stored.
        if (this.mPairingEndUI != null) {
            return this.mPairingEndUI.getIntroductionItems();
        }
        return new ArrayList();
    }

    /**
     * Gives one URL per item, in item order, including null for items with no pictureUrl.
     */
    public List<String> getIntroductionUrls() {
        List<PairingEndUIItem> imageList = getIntroductionItems();
        List<String> urls = new ArrayList();
        for (int i = 0; i < imageList.size(); i++) {
            urls.add(imageList.get(i).getUrl());
        }
        return urls;
    }

    public boolean isSupportPairingEndUI() {
        return this.isSupportPairingEndUI;
    }

    public boolean isSupportPairingInWallet() {
        return this.isSupportPairingInWallet;
    }

    public String getOPGuideTitle() {
        return this.mOPGuideUITitle;
    }

    public String getOPGuideDesc() {
        return this.mOPGuideUIDesc;
    }

    public boolean isSupportPromptUI() {
        return this.isSupportPromptUI;
    }

    /**
     * Holds the chs, cht and en texts of one title or subtitle; PairingEndUIItem picks one of them
     * by locale.
     */
    public static class Description implements Parcelable {
        public static final Creator<Description> CREATOR = new Creator<Description>() {
            public Description createFromParcel(Parcel in) {
                return new Description(in);
            }

            public Description[] newArray(int size) {
                return new Description[size];
            }
        };
        @SerializedName("cht")
        private String mCht;
        @SerializedName("en")
        private String mEn;
        @SerializedName("chs")
        private String mChs;

        public int describeContents() {
            return 0;
        }

        /**
         * Reads chs, cht, then en, the order writeToParcel uses, which differs from the order the
         * fields are declared.
         */
        protected Description(Parcel in) {
            this.mChs = in.readString();
            this.mCht = in.readString();
            this.mEn = in.readString();
        }

        public void writeToParcel(@NonNull Parcel dest, int flags) {
            dest.writeString(this.mChs);
            dest.writeString(this.mCht);
            dest.writeString(this.mEn);
        }
    }
}
