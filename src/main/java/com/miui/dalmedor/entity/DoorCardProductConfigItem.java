package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * One entry a door-card product shows (a detail row, a "more" item, a help link): its name and
 * content, and what tapping it does, by type: launch an app, open a web page, open a scheme link,
 * or dial a phone number.
 */
public class DoorCardProductConfigItem implements Parcelable {
    public static final String TYPE_ACTION = "ACTION";
    public static final String TYPE_WEB = "WEB";
    public static final String TYPE_SCHEME = "SCHEME";
    public static final String TYPE_PHONE = "PHONE";

    @SerializedName("itemName")
    private String mItemName;
    @SerializedName("itemContent")
    private String mItemContent;
    @SerializedName("itemType")
    private String mItemType;
    @SerializedName("itemLink")
    private String mItemLink;
    @SerializedName("itemLinkPkgName")
    private String mItemLinkPkgName;

    public DoorCardProductConfigItem() {
    }

    protected DoorCardProductConfigItem(Parcel in) {
        mItemName = in.readString();
        mItemContent = in.readString();
        mItemType = in.readString();
        mItemLink = in.readString();
        mItemLinkPkgName = in.readString();
    }

    public static final Creator<DoorCardProductConfigItem> CREATOR = new Creator<DoorCardProductConfigItem>() {
        @Override
        public DoorCardProductConfigItem createFromParcel(Parcel in) {
            return new DoorCardProductConfigItem(in);
        }

        @Override
        public DoorCardProductConfigItem[] newArray(int size) {
            return new DoorCardProductConfigItem[size];
        }
    };

    public String getItemName() {
        return mItemName;
    }

    public String getItemContent() {
        return mItemContent;
    }

    public String getItemLink() {
        return mItemLink;
    }

    public String getItemLinkPkgName() {
        return mItemLinkPkgName;
    }

    public boolean isTypeOfAction() {
        return TextUtils.equals(mItemType, TYPE_ACTION);
    }

    public boolean isTypeOfWeb() {
        return TextUtils.equals(mItemType, TYPE_WEB);
    }

    public boolean isTypeOfScheme() {
        return TextUtils.equals(mItemType, TYPE_SCHEME);
    }

    public boolean isTypeOfPhone() {
        return TextUtils.equals(mItemType, TYPE_PHONE);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mItemName);
        dest.writeString(mItemContent);
        dest.writeString(mItemType);
        dest.writeString(mItemLink);
        dest.writeString(mItemLinkPkgName);
    }
}
