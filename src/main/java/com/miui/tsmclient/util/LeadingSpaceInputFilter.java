/*
 * Drops spaces typed or pasted at the very start of a text field, passing the rest of that input
 * through.
 */
package com.miui.tsmclient.util;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.TextView;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * An InputFilter for removing the initial spaces.
 */
public class LeadingSpaceInputFilter implements InputFilter {
    /**
     * Skips leading spaces and returns what follows them. Input made only of spaces resets the
     * index to 0 and gives an empty string, so "   " inserts nothing while "  ab" becomes "ab".
     */
    private CharSequence trimLeadingSpaces(CharSequence charSequence) {
        int i = 0;
        while (true) {
            if (i >= charSequence.length()) {
                i = 0;
                break;
            } else if (charSequence.charAt(i) != ' ') {
                break;
            } else {
                i++;
            }
        }
        return i == 0 ? "" : charSequence.subSequence(i, charSequence.length());
    }

    private boolean hasLeadingSpace(CharSequence charSequence) {
        return Pattern.compile("^ +").matcher(charSequence).find();
    }

    public static void addToTextView(TextView textView) {
        if (textView == null) {
            return;
        }
        InputFilter[] filters = textView.getFilters();
        // The new filter is appended to the TextView's existing filters rather than replacing
        // them, so earlier filters such as a length limit still run.
        InputFilter[] newFilters = Arrays.copyOf(filters, filters.length + 1);
        newFilters[newFilters.length - 1] = new LeadingSpaceInputFilter();
        textView.setFilters(newFilters);
    }

    @Override
    public CharSequence filter(CharSequence charSequence, int i, int i2, Spanned spanned, int i3, int i4) {
        // i3 and i4 are the start and end of the replaced range in the existing text; both zero
        // means the input goes in at position 0 and replaces nothing. The whole source is trimmed,
        // not just the range from i to i2.
        if (i3 == 0 && i4 == 0 && hasLeadingSpace(charSequence)) {
            return trimLeadingSpaces(charSequence);
        }
        // Null tells the framework to accept the source unchanged.
        return null;
    }
}
