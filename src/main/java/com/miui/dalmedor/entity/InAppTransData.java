package com.miui.dalmedor.entity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.mimevo.CardSupportUtils;

/**
 * An in-app payment a merchant app asked for: the merchant, the amounts (in fen), which bank cards
 * the order accepts ("00" any, "01" debit, "02" credit), what the caller wants back (action type 0
 * nothing, 1 a payment code, 2 the payment itself) and, once chosen, the card it is paid with.
 * It travels as a Bundle under the keys below.
 */
public class InAppTransData implements Parcelable {
    public static final String KEY_MERCHANT_ID = "merchantId";
    public static final String KEY_MERCHANT_NAME = "merchantName";
    public static final String KEY_TRANSACTION_NO = "transactionNo";
    public static final String KEY_QUERY_ID = "queryId";
    public static final String KEY_ORDER_AMOUNT = "orderAmount";
    public static final String KEY_PAY_AMOUNT = "payAmount";
    public static final String KEY_DISCOUNT_AMOUNT = "discountAmount";
    public static final String KEY_SUP_CARD_ATTR = "supPayCardAttr";
    public static final String KEY_ACTION_TYPE = "actionType";
    public static final String KEY_ICC_DATA = "iccData";
    public static final String KEY_PROMOTION_VALUE = "promotionValue";
    public static final String KEY_VERIFY_METHOD = "verifyMethod";
    public static final String KEY_PAY_CARD_REFERENCE_ID = "vcReferenceId";
    public static final String KEY_PAY_CARD_AID = "payCardAid";
    public static final String KEY_PAY_CARD_LAST_DIGITS = "panLastDigits";

    private String mMerchantId;
    private String mMerchantName;
    private String mTransactionNo;
    private String mQueryId;
    private long mOrderAmount;
    private long mPayAmount;
    private long mDiscountAmount;
    private String mSupCardAttr;
    private int mActionType;
    private String mIccData;
    private String mPromotionValue;
    private int mVerifyMethod;
    private String mPayCardReferenceId;
    private String mPayCardAid;
    private String mPayCardLastDigits;

    private InAppTransData() {
    }

    /** Reads the transaction from the caller's Bundle; a null Bundle gives an empty transaction. */
    public static InAppTransData newInstance(Bundle bundle) {
        InAppTransData data = new InAppTransData();
        data.update(bundle);
        return data;
    }

    /** Takes the values present in the Bundle; absent keys keep their values. */
    public void update(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        mMerchantId = bundle.getString(KEY_MERCHANT_ID, mMerchantId);
        mMerchantName = bundle.getString(KEY_MERCHANT_NAME, mMerchantName);
        mTransactionNo = bundle.getString(KEY_TRANSACTION_NO, mTransactionNo);
        mQueryId = bundle.getString(KEY_QUERY_ID, mQueryId);
        mOrderAmount = bundle.getLong(KEY_ORDER_AMOUNT, mOrderAmount);
        mPayAmount = bundle.getLong(KEY_PAY_AMOUNT, mPayAmount);
        mDiscountAmount = bundle.getLong(KEY_DISCOUNT_AMOUNT, mDiscountAmount);
        mSupCardAttr = bundle.getString(KEY_SUP_CARD_ATTR, mSupCardAttr);
        mActionType = bundle.getInt(KEY_ACTION_TYPE, mActionType);
        mIccData = bundle.getString(KEY_ICC_DATA, mIccData);
        mPromotionValue = bundle.getString(KEY_PROMOTION_VALUE, mPromotionValue);
        mVerifyMethod = bundle.getInt(KEY_VERIFY_METHOD, mVerifyMethod);
        mPayCardReferenceId = bundle.getString(KEY_PAY_CARD_REFERENCE_ID, mPayCardReferenceId);
        mPayCardAid = bundle.getString(KEY_PAY_CARD_AID, mPayCardAid);
        mPayCardLastDigits = bundle.getString(KEY_PAY_CARD_LAST_DIGITS, mPayCardLastDigits);
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_MERCHANT_ID, mMerchantId);
        bundle.putString(KEY_MERCHANT_NAME, mMerchantName);
        bundle.putString(KEY_TRANSACTION_NO, mTransactionNo);
        bundle.putString(KEY_QUERY_ID, mQueryId);
        bundle.putLong(KEY_ORDER_AMOUNT, mOrderAmount);
        bundle.putLong(KEY_PAY_AMOUNT, mPayAmount);
        bundle.putLong(KEY_DISCOUNT_AMOUNT, mDiscountAmount);
        bundle.putString(KEY_SUP_CARD_ATTR, mSupCardAttr);
        bundle.putInt(KEY_ACTION_TYPE, mActionType);
        bundle.putString(KEY_ICC_DATA, mIccData);
        bundle.putString(KEY_PROMOTION_VALUE, mPromotionValue);
        bundle.putInt(KEY_VERIFY_METHOD, mVerifyMethod);
        bundle.putString(KEY_PAY_CARD_REFERENCE_ID, mPayCardReferenceId);
        bundle.putString(KEY_PAY_CARD_AID, mPayCardAid);
        bundle.putString(KEY_PAY_CARD_LAST_DIGITS, mPayCardLastDigits);
        return bundle;
    }

    /** Records the card the payment is made with. */
    public void fillPayCardInfo(BankCardInfo card) {
        if (card == null) {
            return;
        }
        mPayCardReferenceId = card.mVCReferenceId;
        mPayCardAid = card.mAid;
        mPayCardLastDigits = card.mPanLastDigits;
    }

    /** Whether the order accepts this card. */
    public boolean isOrderSupPayCard(BankCardInfo card) {
        return card != null && CardSupportUtils.isSupported(card, mSupCardAttr);
    }

    public String getMerchantId() {
        return mMerchantId;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public String getTransactionNo() {
        return mTransactionNo;
    }

    public String getQueryId() {
        return mQueryId;
    }

    public long getOrderAmount() {
        return mOrderAmount;
    }

    public void setOrderAmount(long orderAmount) {
        mOrderAmount = orderAmount;
    }

    public long getPayAmount() {
        return mPayAmount;
    }

    public void setPayAmount(long payAmount) {
        mPayAmount = payAmount;
    }

    public long getDiscountAmount() {
        return mDiscountAmount;
    }

    public void setDiscountAmount(long discountAmount) {
        mDiscountAmount = discountAmount;
    }

    public String getSupCardAttr() {
        return mSupCardAttr;
    }

    public int getActionType() {
        return mActionType;
    }

    public String getIccData() {
        return mIccData;
    }

    public String getPromotionValue() {
        return mPromotionValue;
    }

    public void setPromotionValue(String promotionValue) {
        mPromotionValue = promotionValue;
    }

    public void setVerifyMethod(int verifyMethod) {
        mVerifyMethod = verifyMethod;
    }

    public static final Creator<InAppTransData> CREATOR = new Creator<InAppTransData>() {
        @Override
        public InAppTransData createFromParcel(Parcel in) {
            return newInstance(in.readBundle(InAppTransData.class.getClassLoader()));
        }

        @Override
        public InAppTransData[] newArray(int size) {
            return new InAppTransData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(toBundle());
    }
}
