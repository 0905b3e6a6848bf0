/*
 * Builds SpannableStrings for display. One styles the first number found in the text with a text
 * appearance, and the other colors a given character range.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.ContextThemeWrapper;

import androidx.annotation.ColorRes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanUtils {
    public static SpannableString applyAppearanceSpan(ContextThemeWrapper contextThemeWrapper, String content, int appearanceId) {
        // An optional minus, digits, then optionally one more character and digits. In "Balance
        // -12.50" this matches "-12.50", from 8 to 14.
        Pattern pattern = Pattern.compile("-?[0-9]+((.)?[0-9]+)?");
        Matcher matcher = pattern.matcher(content);
        int start = 0;
        int end = 0;
        // With no number, start and end stay 0, giving an empty span at the start that styles
        // nothing.
        if (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
        }
        SpannableString spannableString = new SpannableString(content);
        spannableString.setSpan(new TextAppearanceSpan(contextThemeWrapper, appearanceId), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public static SpannableString applyColorSpan(Context context, @ColorRes int colorId, String s, int start, int end) {
        // Null or empty text comes back unstyled.
        if (TextUtils.isEmpty(s)) {
            return new SpannableString(s);
        }
        // An empty or reversed range returns the plain text. An end past the text length still
        // reaches setSpan, which throws IndexOutOfBoundsException.
        if (start >= end) {
            return new SpannableString(s);
        } else {
            SpannableString spannableString = new SpannableString(s);
            spannableString.setSpan(new ForegroundColorSpan(context.getColor(colorId)), start, end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannableString;
        }
    }
}
