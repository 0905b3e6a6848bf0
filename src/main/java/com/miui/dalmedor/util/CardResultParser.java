package com.miui.dalmedor.util;

import android.text.SpannableStringBuilder;
import android.widget.EditText;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads a card number out of a scan or NFC result, and formats the bank-card input fields and
 * texts by their kind.
 */
public class CardResultParser {
    /** How a text or an input field is formatted. */
    public enum PhoneNumberType {
        /** Mobile number, "138 1234 5678". */
        TYPE_PHONE,
        /** Order number, in groups of four. */
        TYPE_QR_CODE,
        /** Masked: only the first and last characters shown. */
        TYPE_STAR,
        /** Identity card number, as typed. */
        TYPE_ID_CARD,
        /** Card expiry, "MM/YY". */
        TYPE_VALID_DATE
    }

    private static final Map<EditText, InputFormatter> FORMATTERS = new WeakHashMap<>();

    protected CardResultParser() {
    }

    /**
     * The digits of the card number in the result text, e.g. "6222 0212 3456 7890" gives
     * "6222021234567890".
     */
    public static String parseCardNumber(String result) {
        if (result == null) {
            return null;
        }
        return result.replaceAll("\\D", "");
    }

    /**
     * The formatter of a kind, or null for a kind that is shown as typed.
     */
    public static InputFormatter createFormatter(PhoneNumberType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case TYPE_PHONE:
                return new PhoneNumberFormatter();
            case TYPE_QR_CODE:
                return new BankCardNumberFormatter();
            case TYPE_STAR:
                return new MaskingFormatter();
            case TYPE_VALID_DATE:
                return new ExpiryDateFormatter();
            default:
                return null;
        }
    }

    /**
     * Formats the field by the kind from now on, in place of the formatter it had.
     */
    public static void applyFormat(EditText editText, PhoneNumberType type) {
        if (editText == null) {
            return;
        }
        InputFormatter old = FORMATTERS.remove(editText);
        if (old != null) {
            old.detach();
        }
        InputFormatter formatter = createFormatter(type);
        if (formatter != null) {
            FORMATTERS.put(editText, formatter);
            formatter.attach(editText);
        }
    }

    /**
     * A formatter keeps nothing of its kind outside the field it is attached to, so there is
     * nothing to clear here; the field drops its formatter when another kind is applied.
     */
    public static void clearFormat(PhoneNumberType type) {
    }

    /**
     * The text formatted by the kind.
     */
    public static String format(String text, PhoneNumberType type) {
        InputFormatter formatter = createFormatter(type);
        if (text == null || formatter == null) {
            return text;
        }
        SpannableStringBuilder editable = new SpannableStringBuilder(text);
        formatter.formatEditable(editable);
        return editable.toString();
    }

    public static String formatNumber(String text, PhoneNumberType type) {
        return format(text, type);
    }
}
