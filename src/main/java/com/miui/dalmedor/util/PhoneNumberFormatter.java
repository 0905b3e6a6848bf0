/*
 * Formats phone input as 3-4-4 digit groups and accepts only 11 digits starting with 1.
 */
package com.miui.dalmedor.util;

import android.text.Editable;
import android.text.TextUtils;

public class PhoneNumberFormatter extends InputFormatter {
    /**
     * Digit counts after which a separator goes in: after the 3rd and the 7th digit.
     */
    private static int[] groupPositions = new int[]{3, 7};

    @Override
    public void formatEditable(Editable s) {
        this.removeInvalidChars(s);
        int groupLimit = 0;
        int tempNum = 0;

        // groupLimit advances after each insert, so each position is used once; "13812345678"
        // becomes "138 1234 5678".
        for (int i = 0; i < s.length(); ++i) {
            if (groupLimit < groupPositions.length && tempNum == groupPositions[groupLimit]) {
                s.insert(i, Character.toString(separator));
                ++i;
                ++groupLimit;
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
        return !TextUtils.isEmpty(input) && input.matches("^1\\d{10}$");
    }
}
