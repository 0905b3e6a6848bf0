/*
 * Builds styled SpannableString values for display. The two formatTextStyle overloads find the
 * first run in the text that matches a signed-number pattern and give it one text appearance. The
 * five-argument one also styles the rest of the text with a second appearance and can insert a
 * spacer sized in pixels. The two range helpers add a strikethrough or a color resource over
 * caller-given indices. Every call returns a new SpannableString, and no state is kept between
 * calls.
 */
package com.miui.tsmclient.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.TextAppearanceSpan;

import androidx.annotation.ColorRes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannableStringUtils {
    /**
     * An optional minus, then digits, then optionally any single character followed by more
     * digits, so "-12.50" matches as one run.
     */
    private static final String DECIMAL_FORMAT_REGEX = "-?[0-9]+((.)?[0-9]+)?";

    private SpannableStringUtils() {
    }

    public static SpannableString formatTextStyle(Context context, String str,
            int balanceFontId, int attrAppearanceId, int fontSize) {
        Pattern pattern = Pattern.compile(DECIMAL_FORMAT_REGEX);
        Matcher m = pattern.matcher(str);
        int start = 0;
        int end = 0;
        // With no match, start and end both stay 0, so the number span is empty.
        if (m.find()) {
            start = m.start();
            end = m.end();
        }
        SpannableString spanStr;
        if (fontSize > 0) {
            // A space is inserted right after the number: "12.50元" with a match of 0..5 becomes
            // "12.50 元", with the space at index 5 and the suffix at 6..7.
            String result = str.substring(0, end) + " " + str.substring(end, str.length());
            spanStr = new SpannableString(result);
            spanStr.setSpan(new TextAppearanceSpan(context, balanceFontId), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The space alone gets the absolute size in pixels, so fontSize sets the width of the
            // gap.
            spanStr.setSpan(new AbsoluteSizeSpan(fontSize), end,
                    end + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Everything after the inserted space uses the second appearance, through the end of
            // the lengthened string.
            spanStr.setSpan(new TextAppearanceSpan(context, attrAppearanceId), end + 1,
                    result.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            spanStr = new SpannableString(str);
            spanStr.setSpan(new TextAppearanceSpan(context, balanceFontId), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanStr.setSpan(new TextAppearanceSpan(context, attrAppearanceId), end,
                    str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spanStr;
    }

    public static SpannableString getStrikeThroughSpannableString(String str, int start, int end) {
        if (TextUtils.isEmpty(str)) {
            return new SpannableString(str);
        }
        // An empty or reversed range leaves the text without a strikethrough.
        if (start >= end) {
            return new SpannableString(str);
        }
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new StrikethroughSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Unlike the overload above, only the matched number is styled, and the rest of the text keeps
     * no appearance span.
     */
    public static SpannableString formatTextStyle(Context context, String str, int attrAppearanceId) {
        Pattern pattern = Pattern.compile(DECIMAL_FORMAT_REGEX);
        Matcher m = pattern.matcher(str);
        int start = 0;
        int end = 0;
        if (m.find()) {
            start = m.start();
            end = m.end();
        }
        SpannableString sp = new SpannableString(str);
        sp.setSpan(new TextAppearanceSpan(context, attrAppearanceId), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    public static SpannableString getForegroudColorSpan(
            Context context, @ColorRes int color, String str, int start, int end) {
        if (TextUtils.isEmpty(str)) {
            return new SpannableString(str);
        }
        if (start >= end) {
            return new SpannableString(str);
        }
        SpannableString spannableString = new SpannableString(str);
        // Context.getColor turns the color resource id into an ARGB value.
        spannableString.setSpan(new ForegroundColorSpan(context.getColor(color)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
