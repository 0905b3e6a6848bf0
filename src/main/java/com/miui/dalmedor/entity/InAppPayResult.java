package com.miui.dalmedor.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * The result of an in-app payment as the payment service reports it in a Bundle: result code and
 * message, paid and discounted amounts (yuan, as text) and whether the order may be tried again.
 */
public class InAppPayResult implements Parcelable {
    public static final String KEY_RESULT_CODE = "resultCode";
    public static final String KEY_RESULT_MSG = "resultMsg";
    public static final String KEY_PAY_AMOUNT = "payAmount";
    public static final String KEY_DISCOUNT_AMOUNT = "discountAmount";
    public static final String KEY_ALLOW_RETRY = "orderAllowedRetry";

    private final int mResultCode;
    private final String mResultMsg;
    private final String mPayAmount;
    private final String mDiscountAmount;
    private final boolean mOrderAllowedRetry;

    public InAppPayResult(Bundle data) {
        Bundle bundle = data == null ? new Bundle() : data;
        mResultCode = bundle.getInt(KEY_RESULT_CODE, -1);
        mResultMsg = bundle.getString(KEY_RESULT_MSG);
        mPayAmount = bundle.getString(KEY_PAY_AMOUNT);
        mDiscountAmount = bundle.getString(KEY_DISCOUNT_AMOUNT);
        mOrderAllowedRetry = bundle.getBoolean(KEY_ALLOW_RETRY);
    }

    protected InAppPayResult(Parcel in) {
        mResultCode = in.readInt();
        mResultMsg = in.readString();
        mPayAmount = in.readString();
        mDiscountAmount = in.readString();
        mOrderAllowedRetry = in.readByte() != 0;
    }

    public static final Creator<InAppPayResult> CREATOR = new Creator<InAppPayResult>() {
        @Override
        public InAppPayResult createFromParcel(Parcel in) {
            return new InAppPayResult(in);
        }

        @Override
        public InAppPayResult[] newArray(int size) {
            return new InAppPayResult[size];
        }
    };

    public int getResultCode() {
        return mResultCode;
    }

    public String getResultMsg() {
        return mResultMsg;
    }

    public boolean isPaySucceed() {
        return mResultCode == 0;
    }

    public boolean isOrderAllowedRetry() {
        return mOrderAllowedRetry;
    }

    public String getPayAmount() {
        return mPayAmount;
    }

    public String getDiscountAmount() {
        return mDiscountAmount;
    }

    /** A discount was granted: its amount is a number above zero. */
    public boolean hasDiscount() {
        if (TextUtils.isEmpty(mDiscountAmount)) {
            return false;
        }
        try {
            return Float.parseFloat(mDiscountAmount) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResultCode);
        dest.writeString(mResultMsg);
        dest.writeString(mPayAmount);
        dest.writeString(mDiscountAmount);
        dest.writeByte((byte) (mOrderAllowedRetry ? 1 : 0));
    }
}
