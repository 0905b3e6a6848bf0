/*
 * Groups bank card input into blocks of four digits, and accepts only 14 to 19 digits.
 */
package com.miui.dalmedor.util;

import android.text.Editable;
import android.text.TextUtils;

public class BankCardNumberFormatter extends InputFormatter {
    @Override
    public void formatEditable(Editable s) {
        this.removeInvalidChars(s);
        if (s.length() <= 4) {
            return;
        }

        int tempNum = 0;

        // tempNum counts digits only. Before each fourth digit a separator is inserted at i and i
        // skips over it, so "123456789" becomes "1234 5678 9" with no trailing separator.
        for (int i = 0; i < s.length(); ++i) {
            if (tempNum % 4 == 0 && tempNum != 0) {
                s.insert(i, Character.toString(separator));
                ++i;
            }

            ++tempNum;
        }

    }

    @Override
    protected void setDescription(String description) {
        super.setDescription(DateUtils.replaceAll(description, ".(?!$)", "$0 "));
    }

    @Override
    public boolean isValidInput(String input) {
        return !TextUtils.isEmpty(input) && input.matches("^\\d{14,19}$");
    }
}
