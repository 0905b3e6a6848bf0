package com.miui.dalmedor.ixrofen;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One event the secure element reported for a card (an HCI event): a trade of a transit card
 * (amount and balance in fen, terminal, time, the raw record), a QR or digital-currency payment, or
 * another event of a card or car key (its success and description). Handed on in intents
 * (Parcelable) and in work data (Gson; the extras are not part of the JSON).
 */
public class IxroFenInfo implements Parcelable {

    public enum EventType {
        TransCard, NonTransaction, QRPay, DCEP;

        /** The type an event rule names (e.g. "DCEP"); NonTransaction for an unknown or empty name. */
        public static EventType getIxroFenType(String type) {
            for (EventType eventType : values()) {
                if (eventType.name().equalsIgnoreCase(type)) {
                    return eventType;
                }
            }
            return NonTransaction;
        }
    }

    public static final Creator<IxroFenInfo> CREATOR = new Creator<IxroFenInfo>() {
        @Override
        public IxroFenInfo createFromParcel(Parcel in) {
            return new IxroFenInfo(in);
        }

        @Override
        public IxroFenInfo[] newArray(int size) {
            return new IxroFenInfo[size];
        }
    };

    public String aid;
    public long tradeTime;
    public int tradeAmount;
    public int balance;
    public EventType eventType = EventType.TransCard;
    /** The payment mode of a digital-currency event (1 while its account mode is on). */
    public int mode;
    private boolean success = true;
    private String desc;
    private String terminalNo;
    private String data;
    private String headAid;
    private String tradingRecord;
    private boolean validAlarm;
    private String cardIdIndex;
    private int consumptionType;
    private transient Bundle extras = new Bundle();

    private IxroFenInfo() {
    }

    /** A trade of the card: amount and balance in fen; a failed trade is not a success. */
    public IxroFenInfo(String aid, long tradeTime, int tradeAmount, int balance, boolean tradeFailed) {
        this.aid = aid;
        this.tradeTime = tradeTime;
        this.tradeAmount = tradeAmount;
        this.balance = balance;
        this.success = !tradeFailed;
    }

    /** An event of the card without a trade record. */
    public IxroFenInfo(String aid, long tradeTime, boolean tradeFailed) {
        this(aid, tradeTime, 0, 0, tradeFailed);
    }

    /** An event of the card carrying one value (for example a station's status). */
    public IxroFenInfo(String aid, long tradeTime, int value) {
        this(aid, tradeTime, 0, 0, false);
        this.consumptionType = value;
    }

    /** An event of the given type for a card or car key (its id). */
    public IxroFenInfo(String aid, EventType eventType) {
        this.aid = aid;
        this.eventType = eventType;
        this.tradeTime = System.currentTimeMillis();
    }

    protected IxroFenInfo(Parcel in) {
        aid = in.readString();
        tradeTime = in.readLong();
        tradeAmount = in.readInt();
        balance = in.readInt();
        eventType = EventType.values()[in.readInt()];
        mode = in.readInt();
        success = in.readInt() != 0;
        desc = in.readString();
        terminalNo = in.readString();
        data = in.readString();
        headAid = in.readString();
        tradingRecord = in.readString();
        validAlarm = in.readInt() != 0;
        cardIdIndex = in.readString();
        consumptionType = in.readInt();
        extras = in.readBundle(getClass().getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aid);
        dest.writeLong(tradeTime);
        dest.writeInt(tradeAmount);
        dest.writeInt(balance);
        dest.writeInt(eventType.ordinal());
        dest.writeInt(mode);
        dest.writeInt(success ? 1 : 0);
        dest.writeString(desc);
        dest.writeString(terminalNo);
        dest.writeString(data);
        dest.writeString(headAid);
        dest.writeString(tradingRecord);
        dest.writeInt(validAlarm ? 1 : 0);
        dest.writeString(cardIdIndex);
        dest.writeInt(consumptionType);
        dest.writeBundle(extras);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAid() {
        return aid;
    }

    public boolean isTradeSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean hasAmount() {
        return tradeAmount > 0;
    }

    /** The amount in yuan with two decimals, e.g. 250 fen gives "2.50". */
    public String getAmountText() {
        return String.format(Locale.ROOT, "%.2f", tradeAmount / 100f);
    }

    /** A trade the transit card recorded (the event carried its trade record). */
    public boolean isTradeRecord() {
        return eventType == EventType.TransCard && !TextUtils.isEmpty(data);
    }

    /** The trade as the servers identify it: the record the card reported. */
    public String getTradeId() {
        return data;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    /** The raw event data as hex. */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getHeadAid() {
        return headAid;
    }

    public void setHeadAid(String headAid) {
        this.headAid = headAid;
    }

    public String getTradingRecord() {
        return tradingRecord;
    }

    public void setTradingRecord(String tradingRecord) {
        this.tradingRecord = tradingRecord;
    }

    public boolean isValidAlarm() {
        return validAlarm;
    }

    public void setValidAlarm(boolean validAlarm) {
        this.validAlarm = validAlarm;
    }

    public String getCardIdIndex() {
        return cardIdIndex;
    }

    public void setCardIdIndex(String cardIdIndex) {
        this.cardIdIndex = cardIdIndex;
    }

    public int getConsumptionType() {
        return consumptionType;
    }

    /** Never null: an event read back from JSON gets empty extras. */
    public Bundle getExtras() {
        if (extras == null) {
            extras = new Bundle();
        }
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public String toString() {
        return "IxroFenInfo{aid=" + aid + ", type=" + eventType + ", time=" + tradeTime + ", amount=" + tradeAmount
                + ", balance=" + balance + ", success=" + success + "}";
    }
}
