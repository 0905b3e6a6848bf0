package com.dalmedor.smartcard.model;

/** What the detail screens show of a card read over NFC: its name, logo and card code. */
public class SmartCardInfo {
    private String mCardName;
    private String mCardLogo;
    private String mCardCode;
    private int mIssuable;

    public String getCardName() {
        return mCardName;
    }

    public void setCardName(String cardName) {
        mCardName = cardName;
    }

    public String getCardLogo() {
        return mCardLogo;
    }

    public void setCardLogo(String cardLogo) {
        mCardLogo = cardLogo;
    }

    public String getCardCode() {
        return mCardCode;
    }

    public void setCardCode(String cardCode) {
        mCardCode = cardCode;
    }

    /** 1 when a card of this kind can be issued on the phone. */
    public int getIssuable() {
        return mIssuable;
    }

    public void setIssuable(int issuable) {
        mIssuable = issuable;
    }
}
