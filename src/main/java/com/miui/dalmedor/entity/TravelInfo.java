package com.miui.dalmedor.entity;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * One transit trip of a card as the server reports it for a transaction: the kind of transaction
 * (entering or leaving), the kind of traffic and the stations. It is stored as its text form
 * "consumptionType|trafficType|startSiteName|endSiteName".
 */
public class TravelInfo {
    /** Traffic type codes (as in the traffic type table): unknown and subway. */
    public static final String TRAFFIC_TYPE_UNKNOWN = "00";
    public static final String TRAFFIC_TYPE_SUBWAY = "01";

    /** Consumption types of entering a station (the trip starts). */
    private static final String CONSUMPTION_TYPE_INBOUND = "00";
    private static final String CONSUMPTION_TYPE_INBOUND_2 = "03";

    private static final String SEPARATOR = "|";

    private long mTradeTime;
    private String mTrafficCardName;
    @SerializedName("consumptionType")
    private String mConsumptionType;
    @SerializedName("trafficType")
    private String mTrafficType;
    @SerializedName("startSiteName")
    private String mStartSiteName;
    @SerializedName("endSiteName")
    private String mEndSiteName;

    public TravelInfo() {
    }

    public TravelInfo(TravelInfo other) {
        mTradeTime = other.mTradeTime;
        mTrafficCardName = other.mTrafficCardName;
        mConsumptionType = other.mConsumptionType;
        mTrafficType = other.mTrafficType;
        mStartSiteName = other.mStartSiteName;
        mEndSiteName = other.mEndSiteName;
    }

    /** Reads the text form written by toString into this trip and returns it. */
    public TravelInfo fromString(String content) {
        if (content != null) {
            String[] parts = content.split("\\|", -1);
            mConsumptionType = part(parts, 0);
            mTrafficType = part(parts, 1);
            mStartSiteName = part(parts, 2);
            mEndSiteName = part(parts, 3);
        }
        return this;
    }

    private static String part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? parts[index] : null;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    @Override
    public String toString() {
        return text(mConsumptionType) + SEPARATOR + text(mTrafficType) + SEPARATOR
                + text(mStartSiteName) + SEPARATOR + text(mEndSiteName);
    }

    public long getTradeTime() {
        return mTradeTime;
    }

    public void setTradeTime(long tradeTime) {
        mTradeTime = tradeTime;
    }

    public String getTrafficCardName() {
        return mTrafficCardName;
    }

    public void setTrafficCardName(String trafficCardName) {
        mTrafficCardName = trafficCardName;
    }

    public String getConsumptionType() {
        return mConsumptionType;
    }

    public void setConsumptionType(String consumptionType) {
        mConsumptionType = consumptionType;
    }

    public String getTrafficType() {
        return mTrafficType;
    }

    public void setTrafficType(String trafficType) {
        mTrafficType = trafficType;
    }

    public String getStartSiteName() {
        return mStartSiteName;
    }

    public void setStartSiteName(String startSiteName) {
        mStartSiteName = startSiteName;
    }

    public String getEndSiteName() {
        return mEndSiteName;
    }

    public void setEndSiteName(String endSiteName) {
        mEndSiteName = endSiteName;
    }

    /** The transaction entered a station: the trip starts. */
    public boolean isInbound() {
        return CONSUMPTION_TYPE_INBOUND.equals(mConsumptionType) || CONSUMPTION_TYPE_INBOUND_2.equals(mConsumptionType);
    }

    public boolean isSubway() {
        return TRAFFIC_TYPE_SUBWAY.equals(mTrafficType);
    }

    public boolean isUnknownTrafficType() {
        return TextUtils.isEmpty(mTrafficType) || TRAFFIC_TYPE_UNKNOWN.equals(mTrafficType);
    }

    /** A subway trip whose exit station is known, so both ends of the trip can be named. */
    public boolean isSiteInfoSanity(Context context) {
        return isSubway() && !TextUtils.isEmpty(mEndSiteName);
    }
}
