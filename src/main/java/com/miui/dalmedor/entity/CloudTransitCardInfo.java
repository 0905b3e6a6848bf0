package com.miui.dalmedor.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transit card the user holds in the cloud (moved off another phone) that can be transferred in
 * to this phone. It is shown with its balance title and the phone it was last used on.
 */
public class CloudTransitCardInfo extends PayableCardInfo {
    private static final String KEY_BALANCE_TITLE = "cardBalanceTitle";
    private static final String KEY_LAST_USED_DEVICE_MODEL = "lastUsedDeviceModel";
    private static final String KEY_CLOUD_CARD_ORDER_ID = "cloudCardOrderId";

    public static final Parcelable.Creator<CloudTransitCardInfo> CREATOR = new Parcelable.Creator<CloudTransitCardInfo>() {
        @Override
        public CloudTransitCardInfo createFromParcel(Parcel source) {
            return new CloudTransitCardInfo(source);
        }

        @Override
        public CloudTransitCardInfo[] newArray(int size) {
            return new CloudTransitCardInfo[size];
        }
    };

    private String mCardBalanceTitle;
    private String mCardLastUsedDeviceModel;
    private String mCloudCardOrderId;

    public CloudTransitCardInfo(String cardType, JSONObject json) {
        super(cardType);
        mIsReadSECorrectly = true; // a card in the cloud has nothing on this phone's element to read
        parse(json);
    }

    protected CloudTransitCardInfo(Parcel in) {
        super(in);
        mCardBalanceTitle = in.readString();
        mCardLastUsedDeviceModel = in.readString();
        mCloudCardOrderId = in.readString();
    }

    public String getCardBalanceTitle() {
        return mCardBalanceTitle;
    }

    public String getCardLastUsedDeviceModel() {
        return mCardLastUsedDeviceModel;
    }

    /** Never null; "" when the server gave none. */
    public String getCloudCardOrderId() {
        return mCloudCardOrderId == null ? "" : mCloudCardOrderId;
    }

    /** The card as a plain transit card with its transfer-in order, for moving it onto this phone. */
    public PayableCardInfo parseToPayableCardInfo() {
        PayableCardInfo card = new PayableCardInfo(mCardType);
        card.parse(serialize());
        card.mDataSource = mDataSource;
        return card;
    }

    /** The card as a plain transit card without its orders, for issuing it anew instead. */
    public PayableCardInfo removeUnfinishedOrder() {
        PayableCardInfo card = parseToPayableCardInfo();
        card.mUnfinishOrderInfos.clear();
        return card;
    }

    @Override
    public CardInfo parse(JSONObject json) {
        super.parse(json);
        if (json != null) {
            mCardBalanceTitle = json.optString(KEY_BALANCE_TITLE, mCardBalanceTitle);
            mCardLastUsedDeviceModel = json.optString(KEY_LAST_USED_DEVICE_MODEL, mCardLastUsedDeviceModel);
            mCloudCardOrderId = json.optString(KEY_CLOUD_CARD_ORDER_ID, mCloudCardOrderId);
        }
        return this;
    }

    @Override
    public JSONObject serialize() {
        JSONObject json = super.serialize();
        try {
            json.put(KEY_BALANCE_TITLE, mCardBalanceTitle);
            json.put(KEY_LAST_USED_DEVICE_MODEL, mCardLastUsedDeviceModel);
            json.put(KEY_CLOUD_CARD_ORDER_ID, mCloudCardOrderId);
        } catch (JSONException e) {
            // string values only
        }
        return json;
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mCardBalanceTitle = in.readString();
        mCardLastUsedDeviceModel = in.readString();
        mCloudCardOrderId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mCardBalanceTitle);
        dest.writeString(mCardLastUsedDeviceModel);
        dest.writeString(mCloudCardOrderId);
    }
}
