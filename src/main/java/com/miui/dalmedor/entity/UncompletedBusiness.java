package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * A business on a transit card that the server has not finished (issue, transfer in, refund,
 * transfer out), with the texts to show for it.
 */
public class UncompletedBusiness implements Parcelable {
    public static final String TYPE_ISSUE = "ISSUE";
    public static final String TYPE_TRANSFER_IN = "TRANSFER_IN";
    public static final String TYPE_REFUND = "REFUND";
    public static final String TYPE_TRANSFER_OUT = "TRANSFER_OUT";

    @SerializedName("aid")
    private String mAid;
    @SerializedName("businessType")
    private String mBusinessType;
    @SerializedName("businessStatusDesc")
    private String mBusinessStatusDesc;
    @SerializedName("businessStatusOtherDesc")
    private String mBusinessStatusOtherDesc;
    @SerializedName("userIdMismatchDesc")
    private String mUserIdMismatchDesc;
    @SerializedName("returnSource")
    private String mReturnSource;
    @SerializedName("inWallet")
    private boolean mInWalletBusiness;
    @SerializedName("updateTime")
    private long mUpdateTime;

    public UncompletedBusiness() {
    }

    protected UncompletedBusiness(Parcel in) {
        mAid = in.readString();
        mBusinessType = in.readString();
        mBusinessStatusDesc = in.readString();
        mBusinessStatusOtherDesc = in.readString();
        mUserIdMismatchDesc = in.readString();
        mReturnSource = in.readString();
        mInWalletBusiness = in.readByte() != 0;
        mUpdateTime = in.readLong();
    }

    public static final Creator<UncompletedBusiness> CREATOR = new Creator<UncompletedBusiness>() {
        @Override
        public UncompletedBusiness createFromParcel(Parcel in) {
            return new UncompletedBusiness(in);
        }

        @Override
        public UncompletedBusiness[] newArray(int size) {
            return new UncompletedBusiness[size];
        }
    };

    public static UncompletedBusiness parse(JSONObject json) {
        UncompletedBusiness business = new UncompletedBusiness();
        if (json != null) {
            business.mAid = json.optString("aid", null);
            business.mBusinessType = json.optString("businessType", null);
            business.mBusinessStatusDesc = json.optString("businessStatusDesc", null);
            business.mBusinessStatusOtherDesc = json.optString("businessStatusOtherDesc", null);
            business.mUserIdMismatchDesc = json.optString("userIdMismatchDesc", null);
            business.mReturnSource = json.optString("returnSource", null);
            business.mInWalletBusiness = json.optBoolean("inWallet");
            business.mUpdateTime = json.optLong("updateTime");
        }
        return business;
    }

    public String getAid() {
        return mAid;
    }

    public String getBusinessStatusDesc() {
        return mBusinessStatusDesc;
    }

    public String getBusinessStatusOtherDesc() {
        return mBusinessStatusOtherDesc;
    }

    public String getUserIdMismatchDesc() {
        return mUserIdMismatchDesc;
    }

    public String getReturnSource() {
        return mReturnSource;
    }

    public boolean isInWalletBusiness() {
        return mInWalletBusiness;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public boolean isIssueOrTransferIn() {
        return TextUtils.equals(mBusinessType, TYPE_ISSUE) || TextUtils.equals(mBusinessType, TYPE_TRANSFER_IN);
    }

    public boolean isRefundOrTransferOut() {
        return TextUtils.equals(mBusinessType, TYPE_REFUND) || TextUtils.equals(mBusinessType, TYPE_TRANSFER_OUT);
    }

    /** A refund the user started by returning the card. */
    public boolean isReturn() {
        return TextUtils.equals(mBusinessType, TYPE_REFUND) && TextUtils.equals(mReturnSource, "RETURN");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAid);
        dest.writeString(mBusinessType);
        dest.writeString(mBusinessStatusDesc);
        dest.writeString(mBusinessStatusOtherDesc);
        dest.writeString(mUserIdMismatchDesc);
        dest.writeString(mReturnSource);
        dest.writeByte((byte) (mInWalletBusiness ? 1 : 0));
        dest.writeLong(mUpdateTime);
    }
}
