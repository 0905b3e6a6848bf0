package com.miui.dalmedor.entity;

import android.text.TextUtils;

import com.miui.dalmedor.util.CardResultParser;

/**
 * One input row of the bank card binding form (card number, owner name, id number, phone, CVV2,
 * expiry date, PIN): what the user typed, how the field is formatted and the tip shown when the
 * input is not valid.
 */
public class BankCardInputItemInfo {
    public enum ItemType {
        CARD_NUM,
        ACCOUNT_OWNER_NAME,
        ID_CARD_NUM,
        PHONE,
        CVV2,
        VALID,
        PASSWORD
    }

    private ItemType mType;
    private CardResultParser.PhoneNumberType mFormatType;
    private String mTitle;
    private String mContent;
    private String mErrorTip;

    public ItemType getType() {
        return mType;
    }

    public void setType(ItemType type) {
        mType = type;
    }

    /** Sets the field kind and how its input is formatted (null for plain text). */
    public void setFormatTypeType(ItemType type, CardResultParser.PhoneNumberType formatType) {
        mType = type;
        mFormatType = formatType;
    }

    public CardResultParser.PhoneNumberType getFormatType() {
        return mFormatType;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getErrorTip() {
        return mErrorTip;
    }

    public void setErrorTip(String errorTip) {
        mErrorTip = errorTip;
    }

    /** The content without the separators the formatting adds (spaces, '/', '-'). */
    public String getClearFormatContent() {
        return mContent == null ? null : mContent.replaceAll("[\\s/-]", "");
    }

    /** Whether the content has the shape its field needs; an unknown field only needs content. */
    public boolean isValid() {
        String content = getClearFormatContent();
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        if (mType == null) {
            return true;
        }
        switch (mType) {
            case CARD_NUM:
                return content.matches("\\d{12,19}");
            case ID_CARD_NUM:
                return content.matches("\\d{15}|\\d{17}[\\dXx]") || mFormatType != CardResultParser.PhoneNumberType.TYPE_ID_CARD;
            case PHONE:
                return content.matches("\\d{11}") || content.contains("*");
            case CVV2:
                return content.matches("\\d{3}");
            case VALID:
                return content.matches("\\d{4}");
            case PASSWORD:
                return content.matches("\\d{6}");
            default:
                return true;
        }
    }
}
