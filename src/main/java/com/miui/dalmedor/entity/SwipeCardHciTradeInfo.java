/*
 * Records one card trade for JSON exchange: from(IxroFenInfo, CardInfo, Location) assembles it
 * from trade data, card data and an optional location, and from(String) parses it back. Setters
 * return this so the builder can chain them in one expression. toString and from(String) use the
 * same SerializedName keys, so a serialized instance parses back to the same field values.
 */
package com.miui.dalmedor.entity;

import android.location.Location;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.miui.dalmedor.ixrofen.IxroFenInfo;
import com.miui.dalmedor.util.Logger;

public class SwipeCardHciTradeInfo {
    @SerializedName("aid")
    private String mAid;
    /**
     * Kept as int, so a JSON number beyond int range fails to parse rather than being truncated,
     * and from(String) then returns null.
     */
    @SerializedName("cardBalance")
    private int mCardBalance;
    @SerializedName("cardName")
    private String mCardName;
    @SerializedName("cardNo")
    private String mCardNo;
    @SerializedName("cardType")
    private String mCardType;
    /**
     * Coordinates are stored as text rather than doubles, so they serialize as JSON strings.
     */
    @SerializedName("latitude")
    private String mLatitude;
    @SerializedName("locationTime")
    private long mLocationTime;
    @SerializedName("longitude")
    private String mLongitude;
    @SerializedName("realCardNo")
    private String mRealCardNo;
    @SerializedName("terminalNo")
    private String mTerminalNo;
    @SerializedName("tradeAmount")
    private int mTradeAmount;
    @SerializedName("tradeTime")
    private long mTradeTime;

    /**
     * Returns null when the trade or card info is missing; a null location is allowed and only
     * leaves the position fields unset.
     */
    public static SwipeCardHciTradeInfo from(IxroFenInfo ixroFenInfo, CardInfo cardInfo, Location location) {
        if (ixroFenInfo == null || cardInfo == null) {
            return null;
        }
        SwipeCardHciTradeInfo swipeCardHciTradeInfo = new SwipeCardHciTradeInfo();
        // Aid, amount, balance and trade time are read as fields of the trade info, while the
        // terminal number comes through its getTerminalNo method; the card fields come straight
        // from CardInfo.
        swipeCardHciTradeInfo.setAid(ixroFenInfo.aid).setCardName(cardInfo.mCardName).setCardType(cardInfo.mCardType).setCardNo(cardInfo.mCardNo).setRealCardNo(cardInfo.mRealCardNo).setTradeAmount(ixroFenInfo.tradeAmount).setCardBalance(ixroFenInfo.balance).setTerminalNo(ixroFenInfo.getTerminalNo()).setTradeTime(ixroFenInfo.tradeTime);
        // Without a location, latitude and longitude stay null and are omitted from JSON, but
        // locationTime stays 0 and is still written.
        if (location != null) {
            // String.valueOf renders each double in Java's shortest form, so 31.25 becomes
            // "31.25"; getTime is the fix time in milliseconds since the epoch.
            swipeCardHciTradeInfo.setLatitude(String.valueOf(location.getLatitude())).setLongitude(String.valueOf(location.getLongitude())).setLocationTime(location.getTime());
        }
        return swipeCardHciTradeInfo;
    }

    public String getAid() {
        return this.mAid;
    }

    public int getCardBalance() {
        return this.mCardBalance;
    }

    public String getCardName() {
        return this.mCardName;
    }

    public String getCardNo() {
        return this.mCardNo;
    }

    public String getCardType() {
        return this.mCardType;
    }

    public String getLatitude() {
        return this.mLatitude;
    }

    public long getLocationTime() {
        return this.mLocationTime;
    }

    public String getLongitude() {
        return this.mLongitude;
    }

    public String getRealCardNo() {
        return this.mRealCardNo;
    }

    public String getTerminalNo() {
        return this.mTerminalNo;
    }

    public int getTradeAmount() {
        return this.mTradeAmount;
    }

    public long getTradeTime() {
        return this.mTradeTime;
    }

    public SwipeCardHciTradeInfo setAid(String str) {
        this.mAid = str;
        return this;
    }

    public SwipeCardHciTradeInfo setCardBalance(int i) {
        this.mCardBalance = i;
        return this;
    }

    public SwipeCardHciTradeInfo setCardName(String str) {
        this.mCardName = str;
        return this;
    }

    public SwipeCardHciTradeInfo setCardNo(String str) {
        this.mCardNo = str;
        return this;
    }

    public SwipeCardHciTradeInfo setCardType(String str) {
        this.mCardType = str;
        return this;
    }

    public SwipeCardHciTradeInfo setLatitude(String str) {
        this.mLatitude = str;
        return this;
    }

    public SwipeCardHciTradeInfo setLocationTime(long j) {
        this.mLocationTime = j;
        return this;
    }

    public SwipeCardHciTradeInfo setLongitude(String str) {
        this.mLongitude = str;
        return this;
    }

    public SwipeCardHciTradeInfo setRealCardNo(String str) {
        this.mRealCardNo = str;
        return this;
    }

    public SwipeCardHciTradeInfo setTerminalNo(String str) {
        this.mTerminalNo = str;
        return this;
    }

    public SwipeCardHciTradeInfo setTradeAmount(int i) {
        this.mTradeAmount = i;
        return this;
    }

    public SwipeCardHciTradeInfo setTradeTime(long j) {
        this.mTradeTime = j;
        return this;
    }

    @Override
    @NonNull
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Any parse failure is logged and turned into null; Gson also returns null for null or empty
     * input, so callers see null in both cases.
     */
    public static SwipeCardHciTradeInfo from(String str) {
        try {
            return new Gson().fromJson(str, SwipeCardHciTradeInfo.class);
        } catch (Exception e) {
            Logger.error("create SwipeCardHciTradeInfo from json failed");
            return null;
        }
    }
}
