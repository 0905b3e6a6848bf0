/*
 * Result of a secure element clean for one card: the card, a message and a status. The producer
 * builds it with the card and the message and sets the status later. isSuccess and isFail derive
 * from that status, and the object is parceled so it can be handed between Android components.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class CleanSeData implements Parcelable {

    private CardInfo mCardInfo;
    private String mMsg;
    /**
     * Not set by the public constructor, so it stays null until setCleanSeStatus is called. While
     * it is null, isFail returns true and isSuccess returns false.
     */
    private CleanSeStatus mCleanSeStatus;

    public CleanSeData(CardInfo cardInfo, String msg) {
        mCardInfo = cardInfo;
        mMsg = msg;
    }

    public CardInfo getCardInfo() {
        return mCardInfo;
    }

    public CleanSeStatus getCleanSeStatus() {
        return mCleanSeStatus;
    }

    public String getMsg() {
        return mMsg;
    }

    /**
     * Any status other than SUCCESS counts as failure, including PROCESSING and null.
     */
    public boolean isFail() {
        return getCleanSeStatus() != CleanSeStatus.SUCCESS;
    }

    public boolean isSuccess() {
        return getCleanSeStatus() == CleanSeStatus.SUCCESS;
    }

    public void setCardInfo(CardInfo cardInfo) {
        mCardInfo = cardInfo;
    }

    public void setCleanSeStatus(CleanSeStatus cleanSeStatus) {
        mCleanSeStatus = cleanSeStatus;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.mCardInfo, flags);
        dest.writeString(this.mMsg);
        // writeValue accepts the enum because enums are Serializable, and it also accepts null.
        // The constructor below reads the value back with readValue in the same position.
        dest.writeValue(this.mCleanSeStatus);
    }

    /**
     * Field order must mirror writeToParcel: card, message, then status.
     */
    protected CleanSeData(Parcel in) {
        this.mCardInfo = in.readParcelable(CardInfo.class.getClassLoader());
        this.mMsg = in.readString();
        this.mCleanSeStatus = (CleanSeStatus) in.readValue(CleanSeStatus.class.getClassLoader());
    }

    public static final Creator<CleanSeData> CREATOR = new Creator<CleanSeData>() {
        @Override
        public CleanSeData createFromParcel(Parcel source) {
            return new CleanSeData(source);
        }

        @Override
        public CleanSeData[] newArray(int size) {
            return new CleanSeData[size];
        }
    };

    public enum CleanSeStatus {
        SUCCESS,
        FAIL,
        PROCESSING;

    }
}
