package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank card bound to the phone as a virtual card (VC) on the secure element. mBankCardType is 1
 * for debit and 2 for credit cards; mVCStatus is the state of the virtual card.
 */
public class BankCardInfo extends CardInfo {
    public static final int BANK_CARD_TYPE_DEBIT = 1;
    public static final int BANK_CARD_TYPE_CREDIT = 2;

    public static final int VC_STATUS_ACTIVE = 0;
    public static final int VC_STATUS_NOT_PERSONALIZED = 1;
    public static final int VC_STATUS_LOCKED = 2;
    public static final int VC_STATUS_ACTIVATE_TIMEOUT = 3;

    /** getGuideType: no guide, verify the card first, or verify the real name first. */
    public static final int GUIDE_TYPE_NONE = 0;
    public static final int GUIDE_TYPE_VERIFY = 1;
    public static final int GUIDE_TYPE_REAL_NAME = 2;

    public static final Parcelable.Creator<BankCardInfo> CREATOR = new Parcelable.Creator<BankCardInfo>() {
        @Override
        public BankCardInfo createFromParcel(Parcel source) {
            return new BankCardInfo(source);
        }

        @Override
        public BankCardInfo[] newArray(int size) {
            return new BankCardInfo[size];
        }
    };

    public String mVCReferenceId;
    public String mVCardNumber;
    public int mVCStatus;
    public String mBankCardPan;
    public String mPanLastDigits;
    public String mPhoneLastDigits;
    public int mBankCardType;
    public int mIssuerChannel;
    public String mIssuerId;
    public String mBankName;
    public String mBankLogoUrl;
    public String mBankLogoWithNameUrl;
    public String mBankContactNum;
    public String mServiceHotline;
    public String mCardFrontColor;
    public String mCardArt;
    public String mCardProductName;
    public String mUserTerms;
    public boolean mShowBankNameSuffix = true;
    protected String mBankCardTypeWebUrl;
    protected boolean mSupportedTokenV2;
    protected int mGuideType;
    protected String mAccountId;
    protected boolean mNeedEnhance;
    protected boolean mNeedOtp;
    protected boolean mNeedPwdCardElement;
    protected boolean mNeedExpireCardElement;
    protected boolean mSendOtpSuccess;
    protected String mOtpErrorMsg;

    public BankCardInfo() {
        this("BANKCARD");
    }

    protected BankCardInfo(String cardType) {
        super(cardType, true);
        mCardGroupId = CardGroupType.BANKCARD.getId();
    }

    protected BankCardInfo(Parcel in) {
        super(in);
        readBankCardInfo(in);
    }

    @Override
    public boolean isBankCard() {
        return true;
    }

    @Override
    public String getCardId() {
        return TextUtils.isEmpty(mVCReferenceId) ? mAid : mVCReferenceId;
    }

    @Override
    public String getCardArt() {
        return TextUtils.isEmpty(mCardArt) ? super.getCardArt() : mCardArt;
    }

    @Override
    public boolean isCardActive() {
        return mVCStatus == VC_STATUS_ACTIVE;
    }

    public boolean isCardPersonalized() {
        return mVCStatus != VC_STATUS_NOT_PERSONALIZED;
    }

    public boolean isBankCardLocked() {
        return mVCStatus == VC_STATUS_LOCKED;
    }

    public boolean isActivateTimeOut() {
        return mVCStatus == VC_STATUS_ACTIVATE_TIMEOUT;
    }

    public boolean isDebitCard() {
        return mBankCardType == BANK_CARD_TYPE_DEBIT;
    }

    public String getBankCardType() {
        return String.valueOf(mBankCardType);
    }

    public String getBankCardTypeWebUrl() {
        return mBankCardTypeWebUrl;
    }

    public void setBankCardTypeWebUrl(String url) {
        mBankCardTypeWebUrl = url;
    }

    public boolean isSupportedTokenV2() {
        return mSupportedTokenV2;
    }

    public void setSupportedTokenV2(boolean supportedTokenV2) {
        mSupportedTokenV2 = supportedTokenV2;
    }

    public int getGuideType() {
        return mGuideType;
    }

    public void setGuideType(int guideType) {
        mGuideType = guideType;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public boolean isNeedEnhance() {
        return mNeedEnhance;
    }

    public void setNeedEnhance(boolean needEnhance) {
        mNeedEnhance = needEnhance;
    }

    public boolean isNeedOtp() {
        return mNeedOtp;
    }

    public void setNeedOtp(boolean needOtp) {
        mNeedOtp = needOtp;
    }

    public boolean isNeedPwdCardElement() {
        return mNeedPwdCardElement;
    }

    public boolean isNeedExpireCardElement() {
        return mNeedExpireCardElement;
    }

    public String getPhoneNo() {
        return mPhoneLastDigits;
    }

    public boolean isSendOtpSuccess() {
        return mSendOtpSuccess;
    }

    public void setSendOtpSuccess(boolean sendOtpSuccess) {
        mSendOtpSuccess = sendOtpSuccess;
    }

    public String getOtpErrorMsg() {
        return mOtpErrorMsg;
    }

    public void setOtpErrorMsg(String otpErrorMsg) {
        mOtpErrorMsg = otpErrorMsg;
    }

    @Override
    public CardInfo parse(JSONObject json) {
        super.parse(json);
        if (json == null) {
            return this;
        }
        mVCReferenceId = json.optString("vcReferenceId", mVCReferenceId);
        mVCardNumber = json.optString("vCardNumber", mVCardNumber);
        mVCStatus = json.optInt("vcStatus", mVCStatus);
        mBankCardPan = json.optString("bankCardPan", mBankCardPan);
        mPanLastDigits = json.optString("panLastDigits", mPanLastDigits);
        mPhoneLastDigits = json.optString("phoneLastDigits", mPhoneLastDigits);
        mBankCardType = json.optInt("bankCardType", mBankCardType);
        mIssuerChannel = json.optInt("issuerChannel", mIssuerChannel);
        mIssuerId = json.optString("issuerId", mIssuerId);
        mBankName = json.optString("bankName", mBankName);
        mBankLogoUrl = json.optString("bankLogoUrl", mBankLogoUrl);
        mBankLogoWithNameUrl = json.optString("bankLogoWithNameUrl", mBankLogoWithNameUrl);
        mBankContactNum = json.optString("bankContactNum", mBankContactNum);
        mServiceHotline = json.optString("serviceHotline", mServiceHotline);
        mCardFrontColor = json.optString("cardFrontColor", mCardFrontColor);
        mCardArt = json.optString(KEY_CARD_ART, mCardArt);
        mCardProductName = json.optString("cardProductName", mCardProductName);
        mUserTerms = json.optString("userTerms", mUserTerms);
        mShowBankNameSuffix = json.optBoolean("showBankNameSuffix", mShowBankNameSuffix);
        return this;
    }

    @Override
    public JSONObject serialize() {
        JSONObject json = super.serialize();
        try {
            json.put("vcReferenceId", mVCReferenceId);
            json.put("vCardNumber", mVCardNumber);
            json.put("vcStatus", mVCStatus);
            json.put("bankCardPan", mBankCardPan);
            json.put("panLastDigits", mPanLastDigits);
            json.put("phoneLastDigits", mPhoneLastDigits);
            json.put("bankCardType", mBankCardType);
            json.put("issuerChannel", mIssuerChannel);
            json.put("issuerId", mIssuerId);
            json.put("bankName", mBankName);
            json.put("bankLogoUrl", mBankLogoUrl);
            json.put("bankLogoWithNameUrl", mBankLogoWithNameUrl);
            json.put("bankContactNum", mBankContactNum);
            json.put("serviceHotline", mServiceHotline);
            json.put("cardFrontColor", mCardFrontColor);
            json.put(KEY_CARD_ART, mCardArt);
            json.put("cardProductName", mCardProductName);
            json.put("userTerms", mUserTerms);
            json.put("showBankNameSuffix", mShowBankNameSuffix);
        } catch (JSONException e) {
            // values are strings, ints and booleans only
        }
        return json;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        readBankCardInfo(in);
    }

    private void readBankCardInfo(Parcel in) {
        mVCReferenceId = in.readString();
        mVCardNumber = in.readString();
        mVCStatus = in.readInt();
        mBankCardPan = in.readString();
        mPanLastDigits = in.readString();
        mPhoneLastDigits = in.readString();
        mBankCardType = in.readInt();
        mIssuerChannel = in.readInt();
        mIssuerId = in.readString();
        mBankName = in.readString();
        mBankLogoUrl = in.readString();
        mBankLogoWithNameUrl = in.readString();
        mBankContactNum = in.readString();
        mServiceHotline = in.readString();
        mCardFrontColor = in.readString();
        mCardArt = in.readString();
        mCardProductName = in.readString();
        mUserTerms = in.readString();
        mShowBankNameSuffix = in.readByte() != 0;
        mBankCardTypeWebUrl = in.readString();
        mSupportedTokenV2 = in.readByte() != 0;
        mGuideType = in.readInt();
        mAccountId = in.readString();
        mNeedEnhance = in.readByte() != 0;
        mNeedOtp = in.readByte() != 0;
        mNeedPwdCardElement = in.readByte() != 0;
        mNeedExpireCardElement = in.readByte() != 0;
        mSendOtpSuccess = in.readByte() != 0;
        mOtpErrorMsg = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mVCReferenceId);
        dest.writeString(mVCardNumber);
        dest.writeInt(mVCStatus);
        dest.writeString(mBankCardPan);
        dest.writeString(mPanLastDigits);
        dest.writeString(mPhoneLastDigits);
        dest.writeInt(mBankCardType);
        dest.writeInt(mIssuerChannel);
        dest.writeString(mIssuerId);
        dest.writeString(mBankName);
        dest.writeString(mBankLogoUrl);
        dest.writeString(mBankLogoWithNameUrl);
        dest.writeString(mBankContactNum);
        dest.writeString(mServiceHotline);
        dest.writeString(mCardFrontColor);
        dest.writeString(mCardArt);
        dest.writeString(mCardProductName);
        dest.writeString(mUserTerms);
        dest.writeByte((byte) (mShowBankNameSuffix ? 1 : 0));
        dest.writeString(mBankCardTypeWebUrl);
        dest.writeByte((byte) (mSupportedTokenV2 ? 1 : 0));
        dest.writeInt(mGuideType);
        dest.writeString(mAccountId);
        dest.writeByte((byte) (mNeedEnhance ? 1 : 0));
        dest.writeByte((byte) (mNeedOtp ? 1 : 0));
        dest.writeByte((byte) (mNeedPwdCardElement ? 1 : 0));
        dest.writeByte((byte) (mNeedExpireCardElement ? 1 : 0));
        dest.writeByte((byte) (mSendOtpSuccess ? 1 : 0));
        dest.writeString(mOtpErrorMsg);
    }
}
