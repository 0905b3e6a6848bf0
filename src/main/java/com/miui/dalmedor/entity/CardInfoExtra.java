package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

/**
 * Switches and texts the server attaches to a card product in the card's "extra" JSON.
 */
public class CardInfoExtra {
    @SerializedName("cardToast")
    private String mCardToast;
    @SerializedName("showSupportedArea")
    private boolean mShowSupportedArea;
    @SerializedName("supportTradeRemind")
    private boolean mSupportTradeRemind;
    @SerializedName("supportBalanceRemind")
    private boolean mSupportBalanceRemind;
    @SerializedName("balanceCard")
    private boolean mBalanceCard;
    @SerializedName("allowQuerySiteInfo")
    private boolean mAllowQuerySiteInfo;
    @SerializedName("notShowWhenUnissued")
    private boolean mNotShowWhenUnissued;

    /** Never null: empty or malformed JSON gives an extra with every switch off. */
    public static CardInfoExtra get(String extra) {
        CardInfoExtra result = null;
        if (!TextUtils.isEmpty(extra)) {
            try {
                result = new Gson().fromJson(extra, CardInfoExtra.class);
            } catch (JsonParseException e) {
                result = null;
            }
        }
        return result == null ? new CardInfoExtra() : result;
    }

    public String getCardToast() {
        return mCardToast;
    }

    public boolean isShowSupportedArea() {
        return mShowSupportedArea;
    }

    public boolean isSupportTradeRemind() {
        return mSupportTradeRemind;
    }

    public boolean isSupportBalanceRemind() {
        return mSupportBalanceRemind;
    }

    public boolean isBalanceCard() {
        return mBalanceCard;
    }

    public boolean isAllowQuerySiteInfo() {
        return mAllowQuerySiteInfo;
    }

    public boolean isNotShowWhenUnissued() {
        return mNotShowWhenUnissued;
    }
}
