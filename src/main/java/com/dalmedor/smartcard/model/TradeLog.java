package com.dalmedor.smartcard.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One transaction record of a card: read from the card itself, or kept with a card on the phone
 * and uploaded as JSON. Amounts are in cents (fen).
 */
public class TradeLog implements Parcelable {
    /** Consume. */
    public static final int TRADE_TYPE_CONSUME = 1;
    /** Recharge (load). */
    public static final int TRADE_TYPE_RECHARGE = 2;
    public static final int TRADE_TYPE_DEPOSIT = 3;
    public static final int TRADE_TYPE_QUERY_BALANCE = 4;
    /** Load of the e-cash purse. */
    public static final int TRADE_TYPE_DEPOSIT_E_CASH = 5;
    public static final int TRADE_TYPE_WITHDRAW = 6;

    @SerializedName("tradeId")
    private int mTradeID;
    @SerializedName("tradeType")
    private int mTradeType;
    /** yyyyMMdd, or MMdd where the card keeps no year. */
    @SerializedName("tradeDate")
    private String mTradeDate;
    /** HHmmss. */
    @SerializedName("tradeTime")
    private String mTradeTime;
    @SerializedName("auAmount")
    private int mAuAmount;
    /** The currency as the screens number them: 1 CNY, 2 HKD, ... 10 TWD. */
    @SerializedName("curCode")
    private int mCurCode;
    @SerializedName("businessName")
    private String mBusinessName;
    @SerializedName("trafficType")
    private String mTrafficType;
    @SerializedName("startToEndStation")
    private String mStartToEndStation;
    @SerializedName("consumptionType")
    private String mConsumptionType;

    public TradeLog() {
    }

    public TradeLog(int tradeID, int tradeType, String tradeDate, String tradeTime, int auAmount) {
        mTradeID = tradeID;
        mTradeType = tradeType;
        mTradeDate = tradeDate;
        mTradeTime = tradeTime;
        mAuAmount = auAmount;
    }

    protected TradeLog(Parcel in) {
        mTradeID = in.readInt();
        mTradeType = in.readInt();
        mTradeDate = in.readString();
        mTradeTime = in.readString();
        mAuAmount = in.readInt();
        mCurCode = in.readInt();
        mBusinessName = in.readString();
        mTrafficType = in.readString();
        mStartToEndStation = in.readString();
        mConsumptionType = in.readString();
    }

    public static final Creator<TradeLog> CREATOR = new Creator<TradeLog>() {
        @Override
        public TradeLog createFromParcel(Parcel in) {
            return new TradeLog(in);
        }

        @Override
        public TradeLog[] newArray(int size) {
            return new TradeLog[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mTradeID);
        dest.writeInt(mTradeType);
        dest.writeString(mTradeDate);
        dest.writeString(mTradeTime);
        dest.writeInt(mAuAmount);
        dest.writeInt(mCurCode);
        dest.writeString(mBusinessName);
        dest.writeString(mTrafficType);
        dest.writeString(mStartToEndStation);
        dest.writeString(mConsumptionType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getTradeID() {
        return mTradeID;
    }

    public int getTradeType() {
        return mTradeType;
    }

    public String getTradeDate() {
        return mTradeDate;
    }

    public String getTradeTime() {
        return mTradeTime;
    }

    public int getAuAmount() {
        return mAuAmount;
    }

    public int getCurCode() {
        return mCurCode;
    }

    public void setCurCode(int curCode) {
        mCurCode = curCode;
    }

    public String getBusinessName() {
        return mBusinessName;
    }

    public void setBusinessName(String businessName) {
        mBusinessName = businessName;
    }

    public String getTrafficType() {
        return mTrafficType;
    }

    public void setTrafficType(String trafficType) {
        mTrafficType = trafficType;
    }

    public String getStartToEndStation() {
        return mStartToEndStation;
    }

    public void setStartToEndStation(String startToEndStation) {
        mStartToEndStation = startToEndStation;
    }

    public String getConsumptionType() {
        return mConsumptionType;
    }

    public void setConsumptionType(String consumptionType) {
        mConsumptionType = consumptionType;
    }
}
