package com.miui.dalmedor.util;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Formats dates, times and amounts for display, and cuts and joins short texts. Amounts are in
 * fen (1/100 yuan) unless a method says otherwise.
 */
public class DateUtils {
    protected DateUtils() {
    }

    /**
     * Rewrites a date text from one pattern into another, e.g. "20240131" with "yyyyMMdd" and
     * "yyyy/MM/dd" gives "2024/01/31". A text that doesn't parse is returned as it is.
     */
    public static String formatDate(String text, String fromPattern, String toPattern) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }
        try {
            Date date = new SimpleDateFormat(fromPattern, Locale.getDefault()).parse(text);
            return new SimpleDateFormat(toPattern, Locale.getDefault()).format(date);
        } catch (ParseException | IllegalArgumentException e) {
            Logger.w("formatDate: cannot parse " + text + " as " + fromPattern);
            return text;
        }
    }

    public static String convertFormat(String text, String fromPattern, String toPattern) {
        return formatDate(text, fromPattern, toPattern);
    }

    /**
     * A time in milliseconds in the given pattern.
     */
    public static String formatDate(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatTime(long millis, String pattern) {
        return formatDate(millis, pattern);
    }

    public static String millsToTime(long millis, String pattern) {
        return formatDate(millis, pattern);
    }

    /**
     * The time the text gives in the pattern, in milliseconds; 0 when it doesn't parse.
     */
    public static long parseTime(String text, String pattern) {
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text).getTime();
        } catch (ParseException | IllegalArgumentException e) {
            Logger.w("parseTime: cannot parse " + text + " as " + pattern);
            return 0;
        }
    }

    public static long parseToMillis(String text, String pattern) {
        return parseTime(text, pattern);
    }

    public static long parseDateTime(String text, String pattern) {
        return parseTime(text, pattern);
    }

    public static long convertTime(String text, String pattern) {
        return parseTime(text, pattern);
    }

    /**
     * An amount in fen as yuan with two decimals: 1234 gives "12.34".
     */
    public static String formatAmount(int fen) {
        return formatAmount(fen / 100f);
    }

    /**
     * An amount in yuan with two decimals.
     */
    public static String formatAmount(float yuan) {
        return String.format(Locale.getDefault(), "%.2f", yuan);
    }

    public static String formatBalance(int fen) {
        return formatAmount(fen);
    }

    public static String format(int fen) {
        return formatAmount(fen);
    }

    public static String replaceAll(String text, String regex, String replacement) {
        return text == null ? null : text.replaceAll(regex, replacement);
    }

    public static String replaceGroups(String text, String regex, String replacement) {
        return replaceAll(text, regex, replacement);
    }

    public static String applyRegex(String text, String regex, String replacement) {
        return replaceAll(text, regex, replacement);
    }

    /**
     * The last count characters of the text, all of a shorter text, "" for null.
     */
    public static String takeLast(String text, int count) {
        if (text == null) {
            return "";
        }
        return text.length() <= count ? text : text.substring(text.length() - count);
    }

    public static String getSuffix(String text, int count) {
        return takeLast(text, count);
    }

    public static String tail(String text, int count) {
        return takeLast(text, count);
    }

    public static String getLastDigits(String text, int count) {
        return takeLast(text, count);
    }

    public static String lastDigits(String text, int count) {
        return takeLast(text, count);
    }

    public static String formatLastDigits(String text, int count) {
        return takeLast(text, count);
    }

    public static String formatDigits(String text, int count) {
        return takeLast(text, count);
    }

    /**
     * The parts that are not empty, joined by the separator.
     */
    public static String join(String separator, String... parts) {
        List<String> kept = new ArrayList<>();
        if (parts != null) {
            for (String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    kept.add(part);
                }
            }
        }
        return TextUtils.join(separator, kept);
    }
}
