package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miui.tsmclient.seitsm.TsmRpcModels;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bank card used by QR code instead of NFC: it has no applet on the secure element, only a
 * virtual card reference on the server and a background picture.
 */
public class QrBankCardInfo extends BankCardInfo {
    public static final Parcelable.Creator<QrBankCardInfo> CREATOR = new Parcelable.Creator<QrBankCardInfo>() {
        @Override
        public QrBankCardInfo createFromParcel(Parcel source) {
            return new QrBankCardInfo(source);
        }

        @Override
        public QrBankCardInfo[] newArray(int size) {
            return new QrBankCardInfo[size];
        }
    };

    public String mBgImage;

    public QrBankCardInfo() {
        super("QRBANKCARD");
    }

    protected QrBankCardInfo(Parcel in) {
        super(in);
        mBgImage = in.readString();
    }

    @Override
    public boolean isQrBankCard() {
        return true;
    }

    @Override
    public boolean hasQRProperty() {
        return true;
    }

    public boolean isSameReferenceId(String referenceId) {
        return !TextUtils.isEmpty(mVCReferenceId) && TextUtils.equals(mVCReferenceId, referenceId);
    }

    /** The card's issuing bank as the server describes it: its name, logos, hotline and background. */
    public void setQrBankCardInfo(TsmRpcModels.CardIssuerInfo issuer) {
        mIssuerId = issuer.getIssuerId();
        mIssuerChannel = issuer.getCardIssueChannel().getNumber();
        mBankName = issuer.getBankName();
        mBankLogoUrl = issuer.getLogoUrl();
        mBankLogoWithNameUrl = issuer.getLogoWithBankNameUrl();
        mBankContactNum = issuer.getContactNumber();
        mBgImage = issuer.getBgImage();
        mServiceHotline = issuer.getHotline();
        setBankCardTypeWebUrl(issuer.getWebUrl());
    }

    @Override
    public String getCardArt() {
        return TextUtils.isEmpty(mBgImage) ? super.getCardArt() : mBgImage;
    }

    @Override
    public CardInfo parse(JSONObject json) {
        super.parse(json);
        if (json != null) {
            mBgImage = json.optString("bgImage", mBgImage);
        }
        return this;
    }

    @Override
    public JSONObject serialize() {
        JSONObject json = super.serialize();
        try {
            json.put("bgImage", mBgImage);
        } catch (JSONException e) {
            // a string value
        }
        return json;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mBgImage = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mBgImage);
    }
}
