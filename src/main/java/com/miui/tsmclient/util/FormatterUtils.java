package com.miui.tsmclient.util;

import com.miui.dalmedor.util.CardResultParser;

/**
 * Card number and text formatting under the name part of the callers use; it is
 * {@link CardResultParser}.
 */
public final class FormatterUtils extends CardResultParser {
    private FormatterUtils() {
    }

    /** The digits of a card number typed or read with separators. */
    public static String clean(String cardNumber) {
        return parseCardNumber(cardNumber);
    }
}
