/*
 * Formats card numbers into groups of four and validates them by digit count and a Luhn check
 * digit.
 */
package com.miui.tsmclient.util;

import android.text.Editable;
import android.text.TextUtils;

import com.miui.dalmedor.util.Formatter;

public class CardNumFormatter extends Formatter {

    @Override
    public void format(Editable str) {
        clean(str);

        // Text of four characters or fewer gets no separator.
        if (str.length() <= 4) {
            return;
        }

        // i walks the editable and index counts the original characters. After an insert, i is
        // bumped past the separator. For "12345678", the separator goes in at position 4, giving
        // "1234" separator "5678". The loop then ends with no trailing separator.
        for (int i = 0, index = 0; i < str.length(); i++, index++) {
            if (index % 4 == 0 && index != 0) {
                str.insert(i, Character.toString(SEPARATOR));
                i++;
            }
        }
    }

    @Override
    public boolean isValid(String cardNum) {
        if (TextUtils.isEmpty(cardNum)) {
            return false;
        }
        // Accepts only 14 to 19 digits. The last digit is the check digit.
        if (!cardNum.matches("^\\d{14,19}$")) {
            return false;
        }
        String originNum = cardNum.substring(0, cardNum.length() - 1);
        if (TextUtils.isEmpty(originNum) || originNum.trim().length() == 0 || !originNum.matches("\\d+")) {
            return false;
        }
        char[] stringArr = originNum.trim().toCharArray();
        int sum = 0;
        boolean isOdd = false;
        // Luhn sum over the payload from the right. Every other digit, starting with the
        // rightmost, is doubled, and the digits of the double are added, so 7 gives 14 and adds 1
        // + 4 = 5.
        for (int i = stringArr.length - 1; i >= 0; i--) {
            int k = stringArr[i] - '0';
            sum += ((isOdd = !isOdd) ? (2 * k) / 10 + (2 * k) % 10 : k);
        }
        // A sum of 67 gives check digit 10 - 7 = 3. A sum of 70 gives '0'.
        char validate = (sum % 10 == 0) ? '0' : (char) (10 - sum % 10 + '0');
        return (validate == cardNum.charAt(cardNum.length() - 1));
    }
}
