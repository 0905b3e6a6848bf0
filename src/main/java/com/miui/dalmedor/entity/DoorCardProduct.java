package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A door-card (or door-type car key) product a card can be issued from: its names, pictures, card
 * type, its issuer's app and the items it shows. A product the user backed up to the cloud is a
 * cloud card.
 */
public class DoorCardProduct implements Parcelable {
    public static final String APP_LINK_TYPE_ACTION = "ACTION";
    public static final String APP_LINK_TYPE_WEB = "WEB";
    public static final String APP_LINK_TYPE_SCHEME = "SCHEME";

    /** The entries a product shows on its card pages. */
    public static class ProductConfig implements Parcelable {
        @SerializedName("detailItemList")
        private List<DoorCardProductConfigItem> mDetailItemList;
        @SerializedName("moreItemList")
        private List<DoorCardProductConfigItem> mMoreItemList;
        @SerializedName("productConfigItem")
        private DoorCardProductConfigItem mProductConfigItem;

        public ProductConfig() {
        }

        protected ProductConfig(Parcel in) {
            mDetailItemList = in.createTypedArrayList(DoorCardProductConfigItem.CREATOR);
            mMoreItemList = in.createTypedArrayList(DoorCardProductConfigItem.CREATOR);
            mProductConfigItem = in.readParcelable(DoorCardProductConfigItem.class.getClassLoader());
        }

        public static final Creator<ProductConfig> CREATOR = new Creator<ProductConfig>() {
            @Override
            public ProductConfig createFromParcel(Parcel in) {
                return new ProductConfig(in);
            }

            @Override
            public ProductConfig[] newArray(int size) {
                return new ProductConfig[size];
            }
        };

        public List<DoorCardProductConfigItem> getDetailItemList() {
            return mDetailItemList;
        }

        public List<DoorCardProductConfigItem> getMoreItemList() {
            return mMoreItemList;
        }

        /** The entry the product's own button opens. */
        public DoorCardProductConfigItem getProductConfigItem() {
            return mProductConfigItem;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeTypedList(mDetailItemList);
            dest.writeTypedList(mMoreItemList);
            dest.writeParcelable(mProductConfigItem, flags);
        }
    }

    @SerializedName("productId")
    private String mProductId;
    @SerializedName("productName")
    private String mProductName;
    @SerializedName("name")
    private String mName;
    @SerializedName("subtitle")
    private String mSubtitle;
    @SerializedName("productDesc")
    private String mProductDesc;
    @SerializedName("logo")
    private String mLogo;
    @SerializedName("cardArt")
    private String mCardArt;
    @SerializedName("cardType")
    private int mCardType;
    @SerializedName("cardTypeGroup")
    private String mCardTypeGroup;
    @SerializedName("cid")
    private String mCid;
    @SerializedName("businessId")
    private String mBusinessId;
    @SerializedName("downloadable")
    private boolean mDownloadable;
    @SerializedName("selected")
    private boolean mSelected;
    @SerializedName("needFinger")
    private boolean mNeedFinger;
    @SerializedName("openCardUrl")
    private String mOpenCardUrl;
    @SerializedName("appName")
    private String mAppName;
    @SerializedName("appDesc")
    private String mAppDesc;
    @SerializedName("appIconUrl")
    private String mAppIconUrl;
    @SerializedName("appPkgName")
    private String mAppPkgName;
    @SerializedName("issuerAppLink")
    private String mIssuerAppLink;
    @SerializedName("appLinkType")
    private String mAppLinkType;
    @SerializedName("productConfig")
    private ProductConfig mProductConfig;
    private boolean mCloudCard;

    public DoorCardProduct() {
    }

    protected DoorCardProduct(Parcel in) {
        mProductId = in.readString();
        mProductName = in.readString();
        mName = in.readString();
        mSubtitle = in.readString();
        mProductDesc = in.readString();
        mLogo = in.readString();
        mCardArt = in.readString();
        mCardType = in.readInt();
        mCardTypeGroup = in.readString();
        mCid = in.readString();
        mBusinessId = in.readString();
        mDownloadable = in.readByte() != 0;
        mSelected = in.readByte() != 0;
        mNeedFinger = in.readByte() != 0;
        mOpenCardUrl = in.readString();
        mAppName = in.readString();
        mAppDesc = in.readString();
        mAppIconUrl = in.readString();
        mAppPkgName = in.readString();
        mIssuerAppLink = in.readString();
        mAppLinkType = in.readString();
        mProductConfig = in.readParcelable(ProductConfig.class.getClassLoader());
        mCloudCard = in.readByte() != 0;
    }

    public static final Creator<DoorCardProduct> CREATOR = new Creator<DoorCardProduct>() {
        @Override
        public DoorCardProduct createFromParcel(Parcel in) {
            return new DoorCardProduct(in);
        }

        @Override
        public DoorCardProduct[] newArray(int size) {
            return new DoorCardProduct[size];
        }
    };

    public String getProductId() {
        return mProductId;
    }

    public String getProductName() {
        return mProductName;
    }

    public String getName() {
        return mName;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getProductDesc() {
        return mProductDesc;
    }

    public String getLogo() {
        return mLogo;
    }

    public String getCardArt() {
        return mCardArt;
    }

    /** The door card type (MifareCardInfo.mMifareCardType) cards of this product get. */
    public int getCardType() {
        return mCardType;
    }

    /** The title of the group this product opens in a list; a header row has only this. */
    public String getCardTypeGroup() {
        return mCardTypeGroup;
    }

    public void setCardTypeGroup(String cardTypeGroup) {
        mCardTypeGroup = cardTypeGroup;
    }

    public String getCid() {
        return mCid;
    }

    public String getBusinessId() {
        return mBusinessId;
    }

    public boolean isDownloadable() {
        return mDownloadable;
    }

    public boolean isSelected() {
        return mSelected;
    }

    void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean needFinger() {
        return mNeedFinger;
    }

    public String getOpenCardUrl() {
        return mOpenCardUrl;
    }

    public boolean isCloudCard() {
        return mCloudCard;
    }

    public void setCloudCard(boolean cloudCard) {
        mCloudCard = cloudCard;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getAppDesc() {
        return mAppDesc;
    }

    public String getAppIconUrl() {
        return mAppIconUrl;
    }

    public String getAppPkgName() {
        return mAppPkgName;
    }

    public String getIssuerAppLink() {
        return mIssuerAppLink;
    }

    public boolean isAppLinkTypeOfAction() {
        return TextUtils.equals(mAppLinkType, APP_LINK_TYPE_ACTION);
    }

    public boolean isAppLinkTypeOfWeb() {
        return TextUtils.equals(mAppLinkType, APP_LINK_TYPE_WEB);
    }

    public boolean isAppLinkTypeOfScheme() {
        return TextUtils.equals(mAppLinkType, APP_LINK_TYPE_SCHEME);
    }

    public ProductConfig getProductConfig() {
        return mProductConfig;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProductId);
        dest.writeString(mProductName);
        dest.writeString(mName);
        dest.writeString(mSubtitle);
        dest.writeString(mProductDesc);
        dest.writeString(mLogo);
        dest.writeString(mCardArt);
        dest.writeInt(mCardType);
        dest.writeString(mCardTypeGroup);
        dest.writeString(mCid);
        dest.writeString(mBusinessId);
        dest.writeByte((byte) (mDownloadable ? 1 : 0));
        dest.writeByte((byte) (mSelected ? 1 : 0));
        dest.writeByte((byte) (mNeedFinger ? 1 : 0));
        dest.writeString(mOpenCardUrl);
        dest.writeString(mAppName);
        dest.writeString(mAppDesc);
        dest.writeString(mAppIconUrl);
        dest.writeString(mAppPkgName);
        dest.writeString(mIssuerAppLink);
        dest.writeString(mAppLinkType);
        dest.writeParcelable(mProductConfig, flags);
        dest.writeByte((byte) (mCloudCard ? 1 : 0));
    }
}
