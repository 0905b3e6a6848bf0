package com.miui.dalmedor.util;

import android.app.Application;
import android.text.SpannableStringBuilder;

import com.miui.tsmclient.util.CardNumFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * What the bank-card and amount screens accept and show: card numbers of 14 to 19 digits passing
 * the Luhn check, grouped by four; expiry dates (MM/YY) valid through their month; amounts in fen
 * shown as yuan; dates rewritten between patterns.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InputRulesTest {

    private static String expiry(Calendar month) {
        return String.format(Locale.ROOT, "%02d/%02d", month.get(Calendar.MONTH) + 1, month.get(Calendar.YEAR) % 100);
    }

    private static Calendar monthsFromNow(int months) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        return c;
    }

    @Test
    public void cardNumbersPassTheLuhnCheck() {
        CardNumFormatter formatter = new CardNumFormatter();
        assertTrue(formatter.isValid("4111111111111111"));
        assertTrue(formatter.isValid("6222021234567890128"));
        assertFalse(formatter.isValid("4111111111111112"));
        assertFalse(formatter.isValid("4111111111111"));
        assertFalse(formatter.isValid("41111111111111111111"));
        assertFalse(formatter.isValid("4111 1111 1111 1111"));
    }

    @Test
    public void cardNumbersAreGroupedByFour() {
        SpannableStringBuilder text = new SpannableStringBuilder("6222-0212 3456789");
        new CardNumFormatter().format(text);
        assertEquals("6222 0212 3456 789", text.toString());
    }

    @Test
    public void anExpiryDateIsValidThroughItsMonth() {
        ExpiryDateFormatter expiry = new ExpiryDateFormatter();
        ValidDateFormatter valid = new ValidDateFormatter();
        String thisMonth = expiry(monthsFromNow(0));
        String lastMonth = expiry(monthsFromNow(-1));
        String nextYear = expiry(monthsFromNow(12));
        assertTrue(expiry.isValidInput(thisMonth));
        assertTrue(expiry.isValidInput(nextYear));
        assertTrue(expiry.isValidInput(nextYear.replace("/", "")));
        assertFalse(expiry.isValidInput(lastMonth));
        assertFalse(expiry.isValidInput("23/99"));
        assertEquals(valid.isValid(thisMonth), expiry.isValidInput(thisMonth));
        assertEquals(valid.isValid(lastMonth), expiry.isValidInput(lastMonth));
    }

    @Test
    public void amountsInFenShowAsYuan() {
        assertEquals("12.34", DateUtils.formatAmount(1234));
        assertEquals("0.05", DateUtils.formatAmount(5));
        assertEquals("100.00", DateUtils.formatAmount(10000));
    }

    @Test
    public void datesAreRewrittenBetweenPatterns() {
        assertEquals("2024/01/31", DateUtils.formatDate("20240131", "yyyyMMdd", "yyyy/MM/dd"));
        assertEquals("not a date", DateUtils.formatDate("not a date", "yyyyMMdd", "yyyy/MM/dd"));
        assertEquals(0L, DateUtils.parseTime("nope", "yyyyMMdd"));
    }
}
