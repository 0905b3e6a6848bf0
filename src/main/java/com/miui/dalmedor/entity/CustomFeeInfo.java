package com.miui.dalmedor.entity;

import android.os.Bundle;
import android.os.Parcel;

import com.miui.tsmclient.entity.CustomInfo;

import org.json.JSONObject;

/**
 * A fee whose recharge amount the user types in, within the bounds the server gives.
 */
public class CustomFeeInfo extends FeeInfo {
    public static final String EXTRA_CUSTOM_CONFIG_ID = "customConfigId";
    public static final String EXTRA_CUSTOM_RECHARGE_FEE = "customRechargeFee";
    public static final String EXTRA_ACTIVITY_TYPE = "activityType";

    private int mMinFee;
    private int mMaxFee;
    private String mCustomConfigId;
    private String mActivityType;

    public CustomFeeInfo() {
    }

    public CustomFeeInfo(CustomInfo customInfo) {
        if (customInfo != null) {
            mCustomConfigId = customInfo.getCustomConfigId();
        }
    }

    protected CustomFeeInfo(Parcel in) {
        super(in);
        mMinFee = in.readInt();
        mMaxFee = in.readInt();
        mCustomConfigId = in.readString();
        mActivityType = in.readString();
    }

    public static final Creator<CustomFeeInfo> CREATOR = new Creator<CustomFeeInfo>() {
        @Override
        public CustomFeeInfo createFromParcel(Parcel in) {
            return new CustomFeeInfo(in);
        }

        @Override
        public CustomFeeInfo[] newArray(int size) {
            return new CustomFeeInfo[size];
        }
    };

    @Override
    public CustomFeeInfo parse(JSONObject json) {
        super.parse(json);
        if (json != null) {
            mMinFee = json.optInt("minFee", mMinFee);
            mMaxFee = json.optInt("maxFee", mMaxFee);
            mCustomConfigId = json.optString("customConfigId", mCustomConfigId);
        }
        return this;
    }

    @Override
    public boolean isCustomFee() {
        return true;
    }

    public int getMinFee() {
        return mMinFee;
    }

    public int getMaxFee() {
        return mMaxFee;
    }

    public String getCustomConfigId() {
        return mCustomConfigId;
    }

    public void setActivityType(String activityType) {
        mActivityType = activityType;
    }

    /** Bounds that allow at least one amount. */
    public boolean isValid() {
        return mMinFee >= 0 && mMaxFee > 0 && mMinFee <= mMaxFee;
    }

    public boolean isValidSection(int fee) {
        return fee >= mMinFee && fee <= mMaxFee;
    }

    public boolean isLessValidSection(int fee) {
        return fee < mMinFee;
    }

    @Override
    public Bundle getCustomFeeExtra(PayableCardInfo cardInfo) {
        Bundle extra = new Bundle();
        String configId = mCustomConfigId;
        if (configId == null && cardInfo != null) {
            configId = cardInfo.getCustomConfigId();
        }
        extra.putString(EXTRA_CUSTOM_CONFIG_ID, configId);
        extra.putInt(EXTRA_CUSTOM_RECHARGE_FEE, mRechargeFee);
        if (mActivityType != null) {
            extra.putString(EXTRA_ACTIVITY_TYPE, mActivityType);
        }
        return extra;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mMinFee);
        dest.writeInt(mMaxFee);
        dest.writeString(mCustomConfigId);
        dest.writeString(mActivityType);
    }
}
