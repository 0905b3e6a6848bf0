/*
 * Holds the card lists and promotion data that the token2 bind-card flow receives, and carries
 * them across processes as a Parcelable. The Parcel constructor and writeToParcel read and write
 * the same seven fields in the same order, so any new field must be added at the same position in
 * both. Callers get quick cards through getToken2QuickBankCardList, which picks the NFC or the
 * non-NFC list according to AppEnvironment.isNfcSupported, while the recommended list, protocol
 * flag, free-card total and activity labels pass straight through getters and setters.
 */
package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.tsmclient.entity.BankInfo;

import java.util.ArrayList;
import java.util.List;

public class BindBankCardToken2 implements Parcelable {
    /**
     * Android rebuilds instances through this creator, which delegates to the Parcel constructor,
     * and builds arrays of the requested size for typed-array reads.
     */
    public static final Creator<BindBankCardToken2> CREATOR = new Creator<BindBankCardToken2>() {
        @Override
        public BindBankCardToken2 createFromParcel(Parcel source) {
            return new BindBankCardToken2(source);
        }

        @Override
        public BindBankCardToken2[] newArray(int size) {
            return new BindBankCardToken2[size];
        }
    };
    private List<BankCardInfo> mQuickBankCardList;
    private List<QrBankCardInfo> mNoneNfcQuickBankCardList;
    private List<BankInfo> mRecommendedBankCardList;
    private boolean isDisplayedProtocol;
    private int mFreeBankCardTotal;
    private String mWholeActivityLabel; //推广信息
    private String mWholeActivityLabelExplain; //推广说明

    public BindBankCardToken2() {

    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them; a list written as null comes
     * back null from createTypedArrayList, and the boolean travels as one byte where any non-zero
     * value means true.
     */
    protected BindBankCardToken2(Parcel in) {
        mQuickBankCardList = in.createTypedArrayList(BankCardInfo.CREATOR);
        mNoneNfcQuickBankCardList = in.createTypedArrayList(QrBankCardInfo.CREATOR);
        mRecommendedBankCardList = in.createTypedArrayList(BankInfo.CREATOR);
        isDisplayedProtocol = in.readByte() != 0;
        mFreeBankCardTotal = in.readInt();
        mWholeActivityLabel = in.readString();
        mWholeActivityLabelExplain = in.readString();
    }

    private List<QrBankCardInfo> getNoneNfcQuickBankCardList() {
        return mNoneNfcQuickBankCardList;
    }

    private List<BankCardInfo> getQuickBankCardList() {
        return mQuickBankCardList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getFreeBankCardTotal() {
        return mFreeBankCardTotal;
    }

    public List<BankInfo> getRecommendedBankCardList() {
        return mRecommendedBankCardList;
    }

    /**
     * Builds a fresh list on every call, so it is never null and changes to it do not touch the
     * stored lists. With NFC only mQuickBankCardList is copied, otherwise only
     * mNoneNfcQuickBankCardList; QrBankCardInfo entries can be added because QrBankCardInfo must
     * be a BankCardInfo subtype for this to compile. A null source list yields an empty result.
     */
    public List<BankCardInfo> getToken2QuickBankCardList() {
        List<BankCardInfo> quickCards = new ArrayList<>();
        if (AppEnvironment.isNfcSupported()) {
            if (getQuickBankCardList() != null) {
                quickCards.addAll(getQuickBankCardList());
            }
        } else if (getNoneNfcQuickBankCardList() != null) {
            quickCards.addAll(getNoneNfcQuickBankCardList());
        }
        return quickCards;
    }

    public String getWholeActivityLabel() {
        return mWholeActivityLabel;
    }

    public String getWholeActivityLabelExplain() {
        return mWholeActivityLabelExplain;
    }

    public boolean isDisplayedProtocol() {
        return isDisplayedProtocol;
    }

    /**
     * Checks both lists no matter what NFC support is: on an NFC device with an empty quick list
     * and one non-NFC card this returns false, while getToken2QuickBankCardList returns an empty
     * list.
     */
    public boolean isQuickBankCardListEmpty() {
        return CollectionUtils.isEmpty(getQuickBankCardList()) && CollectionUtils.isEmpty(getNoneNfcQuickBankCardList());
    }

    public void setDisplayedProtocol(boolean displayedProtocol) {
        isDisplayedProtocol = displayedProtocol;
    }

    public void setFreeBankCardTotal(int freeBankCardTotal) {
        mFreeBankCardTotal = freeBankCardTotal;
    }

    public void setNoneNfcQuickBankCardList(List<QrBankCardInfo> quickBankCardList) {
        mNoneNfcQuickBankCardList = quickBankCardList;
    }

    public void setQuickBankCardList(List<BankCardInfo> quickBankCardList) {
        mQuickBankCardList = quickBankCardList;
    }

    public void setRecommendedBankCardList(List<BankInfo> recommendedBankCardList) {
        mRecommendedBankCardList = recommendedBankCardList;
    }

    public void setWholeActivityLabel(String wholeActivityLabel) {
        mWholeActivityLabel = wholeActivityLabel;
    }

    public void setWholeActivityLabelExplain(String wholeActivityLabelExplain) {
        mWholeActivityLabelExplain = wholeActivityLabelExplain;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them; the boolean is stored as 1 or
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mQuickBankCardList);
        dest.writeTypedList(mNoneNfcQuickBankCardList);
        dest.writeTypedList(mRecommendedBankCardList);
        dest.writeByte(this.isDisplayedProtocol ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mFreeBankCardTotal);
        dest.writeString(this.mWholeActivityLabel);
        dest.writeString(this.mWholeActivityLabelExplain);
    }
}
