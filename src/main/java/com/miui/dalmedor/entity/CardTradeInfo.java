/*
 * Snapshot of a card's identity, balance, validity dates and trade log list, copied from a
 * CardInfo and serialized to JSON by Gson. A caller can drop the trade logs first with
 * removeTradeLogs so toString prints only the card summary.
 */
package com.miui.dalmedor.entity;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.dalmedor.smartcard.model.TradeLog;

import java.util.List;

public class CardTradeInfo {

    @SerializedName("cardName")
    private String mCardName;

    @SerializedName("cardType")
    private String mCardType;

    @SerializedName("cardNo")
    private String mCardNo;

    @SerializedName("realCardNo")
    private String mRealCardNo;

    @SerializedName("cardBalance")
    private int mCardBalance;

    @SerializedName("startDate")
    private String mStartDate;

    @SerializedName("endDate")
    private String mEndDate;

    @SerializedName("tradeLogs")
    private List<TradeLog> mTradeLogs;


    /**
     * Copies each field directly from cardInfo. The list itself is not copied, so mTradeLogs
     * refers to the same list object that cardInfo holds.
     */
    public CardTradeInfo(CardInfo cardInfo) {
        mCardName = cardInfo.mCardName;
        mCardType = cardInfo.mCardType;
        mCardNo = cardInfo.mCardNo;
        mRealCardNo = cardInfo.mRealCardNo;
        mCardBalance = cardInfo.mCardBalance;
        mStartDate = cardInfo.mStartDate;
        mEndDate = cardInfo.mEndDate;
        mTradeLogs = cardInfo.mTradeLogs;
    }

    public List<TradeLog> getTradeLogs() {
        return mTradeLogs;
    }

    /**
     * Returns this so calls can be chained, as in removeTradeLogs().toString(). Gson skips null
     * fields by default, so the "tradeLogs" key then disappears from the JSON.
     */
    public CardTradeInfo removeTradeLogs() {
        mTradeLogs = null;
        return this;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
