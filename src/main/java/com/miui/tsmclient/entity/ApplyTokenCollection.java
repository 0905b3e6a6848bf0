/*
 * Parcelable carrier for token-application data: the encrypted payload as a single string and as a
 * list, an enhance flag, and the TR id, token product type and user id. Parcel data is read by
 * position, not by name. writeToParcel and the Parcel constructor must therefore walk the six
 * fields in the same order. The no-argument constructor leaves every field null or false until a
 * setter fills it.
 */
package com.miui.tsmclient.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ApplyTokenCollection implements Parcelable {

    /**
     * Android looks up CREATOR to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<ApplyTokenCollection> CREATOR = new Creator<ApplyTokenCollection>() {
        @Override
        public ApplyTokenCollection createFromParcel(Parcel source) {
            return new ApplyTokenCollection(source);
        }

        @Override
        public ApplyTokenCollection[] newArray(int size) {
            return new ApplyTokenCollection[size];
        }
    };
    private String mEncryptedData;
    private List<String> mEncryptedDataList;
    /**
     * Written by setNeedEnhance and read by isEnhance.
     */
    private boolean isEnhance;
    private String mTRId;
    private String mTokenProdType;
    private String mUserId;

    public ApplyTokenCollection() {
    }


    public String getEncryptedData() {
        return mEncryptedData;
    }

    public List<String> getEncryptedDataList(){
        return mEncryptedDataList;
    }

    public String getTokenProdType() {
        return mTokenProdType;
    }

    public String getTRId() {
        return mTRId;
    }

    public String getUserId() {
        return mUserId;
    }

    public boolean isEnhance() {
        return isEnhance;
    }

    public void setEncryptedData(String encryptedData) {
        this.mEncryptedData = encryptedData;
    }

    public void setEncryptedDataList(List<String> encryptedDataList) {
        this.mEncryptedDataList=encryptedDataList;
    }

    public void setNeedEnhance(boolean needEnhance) {
        isEnhance = needEnhance;
    }

    public void setTokenProdType(String tokenProdType) {
        this.mTokenProdType = tokenProdType;
    }

    public void setTRId(String TRId) {
        this.mTRId = TRId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as one byte, 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(this.isEnhance ? (byte) 1 : (byte) 0);
        dest.writeString(this.mEncryptedData);
        // writeStringList pairs with createStringArrayList in the reader, so the two calls must
        // stay in matching positions.
        dest.writeStringList(this.mEncryptedDataList);
        dest.writeString(this.mTRId);
        dest.writeString(this.mTokenProdType);
        dest.writeString(this.mUserId);
    }

    /**
     * Reads in exactly the order writeToParcel writes; adding a field means adding it at the same
     * position in both methods.
     */
    public ApplyTokenCollection(Parcel in) {
        this.isEnhance = in.readByte() != 0;
        this.mEncryptedData = in.readString();
        this.mEncryptedDataList=in.createStringArrayList();
        this.mTRId = in.readString();
        this.mTokenProdType = in.readString();
        this.mUserId = in.readString();
    }
}
