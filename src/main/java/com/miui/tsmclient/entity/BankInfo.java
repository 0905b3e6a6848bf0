/*
 * Holds one bank's display and card-support data. It has a name and a logo, then parallel debit
 * and credit fields for issuer ID, support flag, protocol URL, web URL and activity label with
 * explanation, plus one bank-wide activity label. Instances are filled through setters and passed
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the fields in exactly the same order, because a Parcel stores no field names. CREATOR is what
 * Parcel uses to rebuild instances, including those inside BankInfoResponse's list.
 */
package com.miui.tsmclient.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BankInfo implements Parcelable {

    private String mBankName;
    private String mLogoURL;
    private String mDebitIssuerId;
    private String mCreditIssuerId;
    /**
     * Support flags for each card kind. The Parcel form stores each one as a single byte, 1 for
     * true and 0 for false.
     */
    private boolean isDebitSupported;
    private boolean isCreditSupported;

    private String mDebitProtocolUrl;
    private String mCreditProtocolUrl;
    private String mDebitWebUrl;
    private String mCreditWebUrl;

    /**
     * Bank-wide activity label and explanation, kept separate from the per-card-kind labels below.
     */
    private String mActivityLabel;
    private String mActivityLabelExplain;
    private String mDebitActivityLabel;
    private String mDebitActivityExplain;
    private String mCreditActivityLabel;
    private String mCreditActivityExplain;

    /**
     * Empty constructor for building an instance through the setters; every field starts as null
     * or false.
     */
    public BankInfo() {

    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getActivityLabel() {
        return mActivityLabel;
    }

    public String getActivityLabelExplain() {
        return mActivityLabelExplain;
    }

    public String getBankName() {
        return mBankName;
    }

    public String getCreditActivityExplain() {
        return mCreditActivityExplain;
    }

    public String getCreditActivityLabel() {
        return mCreditActivityLabel;
    }

    public String getCreditIssuerId() {
        return mCreditIssuerId;
    }

    public String getCreditProtocolUrl() {
        return mCreditProtocolUrl;
    }

    /**
     * Returns an empty string instead of null when no credit web URL is set. The protocol URL
     * getters do not do this and may return null.
     */
    public String getCreditWebUrl() {
        return TextUtils.isEmpty(mCreditWebUrl) ? "" : mCreditWebUrl;
    }

    public String getDebitActivityExplain() {
        return mDebitActivityExplain;
    }

    public String getDebitActivityLabel() {
        return mDebitActivityLabel;
    }

    public String getDebitIssuerId() {
        return mDebitIssuerId;
    }

    public String getDebitProtocolUrl() {
        return mDebitProtocolUrl;
    }

    /**
     * Like getCreditWebUrl, this gives an empty string instead of null.
     */
    public String getDebitWebUrl() {
        return TextUtils.isEmpty(mDebitWebUrl) ? "" : mDebitWebUrl;
    }

    public String getLogoURL() {
        return mLogoURL;
    }

    public boolean isCreditSupported() {
        return isCreditSupported;
    }

    public boolean isDebitSupported() {
        return isDebitSupported;
    }

    public void setActivityLabel(String activityLabel) {
        mActivityLabel = activityLabel;
    }

    public void setActivityLabelExplain(String activityLabelExplain) {
        mActivityLabelExplain = activityLabelExplain;
    }

    public void setBankName(String bankName) {
        mBankName = bankName;
    }

    public void setCreditActivityExplain(String creditActivityExplain) {
        mCreditActivityExplain = creditActivityExplain;
    }

    public void setCreditActivityLabel(String creditActivityLabel) {
        mCreditActivityLabel = creditActivityLabel;
    }

    public void setCreditIssuerId(String creditIssuerId) {
        mCreditIssuerId = creditIssuerId;
    }

    public void setCreditProtocolUrl(String creditProtocolUrl) {
        mCreditProtocolUrl = creditProtocolUrl;
    }

    public void setCreditSupported(boolean creditSupported) {
        isCreditSupported = creditSupported;
    }

    public void setCreditWebUrl(String creditWebUrl) {
        mCreditWebUrl = creditWebUrl;
    }

    public void setDebitActivityExplain(String debitActivityExplain) {
        mDebitActivityExplain = debitActivityExplain;
    }

    public void setDebitActivityLabel(String debitActivityLabel) {
        mDebitActivityLabel = debitActivityLabel;
    }

    public void setDebitIssuerId(String debitIssuerId) {
        mDebitIssuerId = debitIssuerId;
    }

    public void setDebitProtocolUrl(String debitProtocolUrl) {
        mDebitProtocolUrl = debitProtocolUrl;
    }

    public void setDebitSupported(boolean debitSupported) {
        isDebitSupported = debitSupported;
    }

    public void setDebitWebUrl(String debitWebUrl) {
        mDebitWebUrl = debitWebUrl;
    }

    public void setLogoURL(String logoURL) {
        mLogoURL = logoURL;
    }

    /**
     * Writes sixteen values in declaration order. Adding, removing or reordering a field here
     * needs the same change in BankInfo(Parcel), or every later value is read into the wrong
     * field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mBankName);
        dest.writeString(this.mLogoURL);
        dest.writeString(this.mDebitIssuerId);
        dest.writeString(this.mCreditIssuerId);
        dest.writeByte((byte) (this.isDebitSupported ? 1 : 0));
        dest.writeByte((byte) (this.isCreditSupported ? 1 : 0));
        dest.writeString(this.mDebitProtocolUrl);
        dest.writeString(this.mCreditProtocolUrl);
        dest.writeString(this.mDebitWebUrl);
        dest.writeString(this.mCreditWebUrl);
        dest.writeString(this.mActivityLabel);
        dest.writeString(this.mActivityLabelExplain);
        dest.writeString(this.mDebitActivityLabel);
        dest.writeString(this.mDebitActivityExplain);
        dest.writeString(this.mCreditActivityLabel);
        dest.writeString(this.mCreditActivityExplain);
    }

    /**
     * Reads the values back in the order writeToParcel wrote them; any byte other than 0 becomes
     * true.
     */
    protected BankInfo(Parcel in) {
        this.mBankName = in.readString();
        this.mLogoURL = in.readString();
        this.mDebitIssuerId = in.readString();
        this.mCreditIssuerId = in.readString();
        this.isDebitSupported = in.readByte() != 0;
        this.isCreditSupported = in.readByte() != 0;
        this.mDebitProtocolUrl = in.readString();
        this.mCreditProtocolUrl = in.readString();
        this.mDebitWebUrl = in.readString();
        this.mCreditWebUrl = in.readString();
        this.mActivityLabel = in.readString();
        this.mActivityLabelExplain = in.readString();
        this.mDebitActivityLabel = in.readString();
        this.mDebitActivityExplain = in.readString();
        this.mCreditActivityLabel = in.readString();
        this.mCreditActivityExplain = in.readString();
    }

    /**
     * Factory that Parcel calls to rebuild a BankInfo and to size arrays of them; BankInfoResponse
     * passes it to createTypedArrayList.
     */
    public static final Creator<BankInfo> CREATOR = new Creator<BankInfo>() {
        @Override
        public BankInfo createFromParcel(Parcel source) {
            return new BankInfo(source);
        }

        @Override
        public BankInfo[] newArray(int size) {
            return new BankInfo[size];
        }
    };
}
