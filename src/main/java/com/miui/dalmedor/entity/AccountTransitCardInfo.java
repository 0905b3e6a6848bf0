/*
 * Holds one transit card record linked to an account. Gson fills it from the JSON keys named in
 * the SerializedName annotations, and it moves between components as a Parcelable. Once built the
 * object is read-only: the only constructors are Gson's and the parcel one, and getters expose
 * most fields. Parcel round trips work only while readFromParcel and writeToParcel handle all
 * twelve fields in the same order and with the same types.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class AccountTransitCardInfo implements Parcelable {

    /**
     * The JSON key "cardName" fills mCardType, while "displayName" fills mCardName, which is what
     * getCardName returns.
     */
    @SerializedName("cardName")
    private String mCardType;
    @SerializedName("displayName")
    private String mCardName;
    @SerializedName("status")
    private String mCardStatus;
    @SerializedName("deviceModel")
    private String mAssociatedPhoneName;
    @SerializedName("onThisPhone")
    private boolean mIsThisPhoneCard;
    @SerializedName("inAfterSale")
    private boolean mIsInAfterSale;
    @SerializedName("createTime")
    private String mCreateTime;
    /**
     * No getter reads mCplc; the value is only carried through the parcel.
     */
    @SerializedName("cplc")
    private String mCplc;
    @SerializedName("orderId")
    private String mOrderId;
    @SerializedName("tips")
    private String mTips;
    @SerializedName("intent")
    private String mIntent;
    @SerializedName("progressAvailable")
    private boolean mProgressAvailable;

    public static final Creator<AccountTransitCardInfo> CREATOR = new Creator<AccountTransitCardInfo>() {
        @Override
        public AccountTransitCardInfo createFromParcel(Parcel in) {
            return new AccountTransitCardInfo(in);
        }

        @Override
        public AccountTransitCardInfo[] newArray(int size) {
            return new AccountTransitCardInfo[size];
        }
    };

    /**
     * CREATOR calls this constructor to rebuild an instance from a parcel.
     */
    protected AccountTransitCardInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Values are read by position, so the order must match writeToParcel exactly; moving one line
     * shifts every later field. A boolean comes back true only for byte 1, and any other byte
     * gives false.
     */
    private void readFromParcel(Parcel in) {
        mCardName = in.readString();
        mCardType = in.readString();
        mCardStatus = in.readString();
        mAssociatedPhoneName = in.readString();
        mIsThisPhoneCard = in.readByte() == 1;
        mIsInAfterSale = in.readByte() == 1;
        mCreateTime = in.readString();
        mCplc = in.readString();
        mOrderId = in.readString();
        mTips = in.readString();
        mIntent = in.readString();
        mProgressAvailable = in.readByte() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAssociatedPhoneName() {
        return mAssociatedPhoneName;
    }

    public String getCardName() {
        return mCardName;
    }

    public String getCardStatus() {
        return mCardStatus;
    }

    public String getCardType() {
        return mCardType;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public String getIntent() {
        return mIntent;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getTips() {
        return mTips;
    }

    public boolean isInAfterSale() {
        return mIsInAfterSale;
    }

    public boolean isProgressAvailable() {
        return mProgressAvailable;
    }

    public boolean isThisPhoneCard() {
        return mIsThisPhoneCard;
    }

    /**
     * The order here is the parcel layout that readFromParcel reads back. mCardName is written
     * before mCardType, and each boolean takes one byte, 1 for true and 0 for false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCardName);
        dest.writeString(mCardType);
        dest.writeString(mCardStatus);
        dest.writeString(mAssociatedPhoneName);
        dest.writeByte((byte) (mIsThisPhoneCard ? 1 : 0));
        dest.writeByte((byte) (mIsInAfterSale ? 1 : 0));
        dest.writeString(mCreateTime);
        dest.writeString(mCplc);
        dest.writeString(mOrderId);
        dest.writeString(mTips);
        dest.writeString(mIntent);
        dest.writeByte((byte) (mProgressAvailable ? 1 : 0));
    }
}
