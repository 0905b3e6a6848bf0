package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * The automatic recharge of a transit card: whether the service is offered and switched on, the
 * bank account it deducts from, the balance below which it recharges and the fee it recharges
 * with. Amounts are in fen.
 */
public class DeductInfo implements Parcelable {
    public static final String STATUS_OPEN = "OPEN";
    public static final String STATUS_CLOSED = "CLOSED";

    @SerializedName("serviceAvailable")
    private boolean mServiceAvailable;
    @SerializedName("status")
    private String mStatus;
    @SerializedName("deductChannel")
    private String mDeductChannel;
    @SerializedName("deductChannelChs")
    private String mDeductChannelChs;
    @SerializedName("merchantName")
    private String mMerchantName;
    @SerializedName("bankShortName")
    private String mBankShortName;
    @SerializedName("cardTailNum")
    private String mCardTailNum;
    @SerializedName("balanceThreshold")
    private int mBalanceThreshold = -1;
    @SerializedName("deductAmount")
    private int mDeductAmount;
    @SerializedName("feeId")
    private int mFeeId = -1;

    public DeductInfo() {
    }

    protected DeductInfo(Parcel in) {
        mServiceAvailable = in.readByte() != 0;
        mStatus = in.readString();
        mDeductChannel = in.readString();
        mDeductChannelChs = in.readString();
        mMerchantName = in.readString();
        mBankShortName = in.readString();
        mCardTailNum = in.readString();
        mBalanceThreshold = in.readInt();
        mDeductAmount = in.readInt();
        mFeeId = in.readInt();
    }

    public static final Creator<DeductInfo> CREATOR = new Creator<DeductInfo>() {
        @Override
        public DeductInfo createFromParcel(Parcel in) {
            return new DeductInfo(in);
        }

        @Override
        public DeductInfo[] newArray(int size) {
            return new DeductInfo[size];
        }
    };

    public boolean isServiceAvailable() {
        return mServiceAvailable;
    }

    public boolean isAutoRechargeServiceOpen() {
        return mServiceAvailable && TextUtils.equals(mStatus, STATUS_OPEN);
    }

    public boolean isAutoRechargeClosed() {
        return TextUtils.equals(mStatus, STATUS_CLOSED);
    }

    /** Switched on with an account, a threshold and a fee to recharge with. */
    public boolean isAutoRechargeValid() {
        return isAutoRechargeServiceOpen() && isBankInfoValid() && isBalanceValid() && mFeeId >= 0;
    }

    public boolean isBankInfoValid() {
        return !TextUtils.isEmpty(mBankShortName) && !TextUtils.isEmpty(mCardTailNum);
    }

    public boolean isBalanceValid() {
        return mBalanceThreshold >= 0;
    }

    public int getBalanceThreshold() {
        return mBalanceThreshold;
    }

    public void setBalanceThreshold(int balanceThreshold) {
        mBalanceThreshold = balanceThreshold;
    }

    public int getDeductAmount() {
        return mDeductAmount;
    }

    public int getFeeId() {
        return mFeeId;
    }

    public String getDeductChannel() {
        return mDeductChannel;
    }

    public String getDeductChannelChs() {
        return mDeductChannelChs;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public String getBankShortName() {
        return mBankShortName;
    }

    public String getCardTailNum() {
        return mCardTailNum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (mServiceAvailable ? 1 : 0));
        dest.writeString(mStatus);
        dest.writeString(mDeductChannel);
        dest.writeString(mDeductChannelChs);
        dest.writeString(mMerchantName);
        dest.writeString(mBankShortName);
        dest.writeString(mCardTailNum);
        dest.writeInt(mBalanceThreshold);
        dest.writeInt(mDeductAmount);
        dest.writeInt(mFeeId);
    }
}
