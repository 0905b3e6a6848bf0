/*
 * Wraps a list of BankInfo entries and a protocol-support flag, and carries both between
 * components as a Parcelable.
 */
package com.miui.tsmclient.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class BankInfoResponse implements Parcelable {

    private List<BankInfo> mBankInfoList;
    private boolean isSupportProtocol;

    public BankInfoResponse() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<BankInfo> getBankInfoList() {
        return mBankInfoList;
    }

    public boolean isSupportProtocol() {
        return isSupportProtocol;
    }

    public void setBankInfoList(List<BankInfo> bankInfoList) {
        mBankInfoList = bankInfoList;
    }

    public void setSupportProtocol(boolean supportProtocol) {
        isSupportProtocol = supportProtocol;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the list before the flag, the order in which the Parcel constructor reads them. A
        // null list is written as a null marker and reads back as null, not as an empty list.
        dest.writeTypedList(this.mBankInfoList);
        dest.writeByte((byte) (this.isSupportProtocol ? 1 : 0));
    }

    protected BankInfoResponse(Parcel in) {
        // Rebuilds each entry with BankInfo.CREATOR.
        this.mBankInfoList = in.createTypedArrayList(BankInfo.CREATOR);
        this.isSupportProtocol = in.readByte() != 0;
    }

    public static final Creator<BankInfoResponse> CREATOR = new Creator<BankInfoResponse>() {
        @Override
        public BankInfoResponse createFromParcel(Parcel source) {
            return new BankInfoResponse(source);
        }

        @Override
        public BankInfoResponse[] newArray(int size) {
            return new BankInfoResponse[size];
        }
    };
}
