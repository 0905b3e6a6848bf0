/*
 * Formats card expiry input typed into an editable as MM/YY. It strips disallowed characters and
 * doubled zeros, pads a month digit with a leading zero, cuts the text to four characters and
 * inserts the slash. Input counts as valid only if it matches the month/year shape and is not in
 * the past. It also builds a description that reads the year before the month. The helpers
 * isAllowedChar, formatString and editText come from InputFormatter.
 */
package com.miui.dalmedor.util;

import android.text.Editable;
import android.text.TextUtils;

import java.util.Calendar;

public class ExpiryDateFormatter extends InputFormatter {
    /**
     * Empty or short input counts as expired. The month comes from the first two characters and
     * the year from the last two, so "0524" and "05/24" both give month 5 and year 24.
     */
    private boolean isDateExpired(String expiryDate) {
        if (TextUtils.isEmpty(expiryDate)) {
            return true;
        }

        int length = expiryDate.length();
        if (length < 4) {
            return true;
        }

        String month = expiryDate.substring(0, 2);
        String year = expiryDate.substring(length - 2);

        // Reached through isValidInput only after the regex matched, so both substrings are
        // digits.
        int numberMonthExpiry = Integer.parseInt(month);
        int numberYearExpiry = Integer.parseInt(year);

        Calendar currentDateCalendar = Calendar.getInstance();
        currentDateCalendar.setTimeInMillis(System.currentTimeMillis());
        int numberCurrentYear = currentDateCalendar.get(Calendar.YEAR) % 100;
        // Calendar.MONTH counts from 0, so January is 0; the expiry month counts from 1.
        int numberCurrentMonth = currentDateCalendar.get(Calendar.MONTH) + 1;

        // Only the two-digit years are compared. An expiry in the current month of the current
        // year still counts as valid, because only an earlier month than now fails.
        return numberCurrentYear > numberYearExpiry ||
                (numberCurrentYear == numberYearExpiry && numberMonthExpiry < numberCurrentMonth);
    }

    @Override
    public void removeInvalidChars(final Editable s) {
        // The index moves on only when nothing was deleted, so the character that shifts into
        // position i is checked next. Example: "100" keeps "1" and the first "0", then drops the
        // second "0" because it follows a "0", leaving "10".
        for (int i = 0; i < s.length(); ) {
            if (!isAllowedChar(s.charAt(i))) {
                s.delete(i, i + 1);
                continue;
            }
            if ((i != 0) && s.charAt(i) == '0' && s.charAt(i - 1) == '0') {
                s.delete(i, i + 1);
                continue;
            }
            i++;
        }
    }

    @Override
    public void formatEditable(Editable s) {
        String temp = formatString(s.toString());
        StringBuilder sumText = new StringBuilder(temp);
        // auto complete first '0'
        if (sumText.length() > 4) {
            sumText.delete(4, sumText.length());
        }
        // A first digit from 2 to 9 cannot start a month, so it gets a "0" in front: "5" becomes
        // "05". A second digit above 2 after a non-zero first digit also gets the prefix: "13"
        // becomes "013" and then "01/3". The break allows at most one prefix.
        for (int i = 0; i < sumText.length(); i++) {
            char t = sumText.charAt(i);
            if ((i == 0 && t > '1' && t <= '9') || (i == 1 && t > '2' && sumText.charAt(0) > '0')) {
                sumText.insert(0, "0");
                break;
            }
        }

        // The inserted zero can push the length back past four, for example "5123" becomes "05123"
        // and then "0512".
        if (sumText.length() > 4) {
            sumText.delete(4, sumText.length());
        }

        // Example: "0524" becomes "05/24". A bare two-digit result such as "05" gets the slash,
        // giving "05/", unless the editable currently holds three characters.
        if ((s.length() != 3 && sumText.length() == 2)
                || (sumText.length() > 2 && sumText.charAt(2) != '/')) {
            sumText.insert(2, "/");
        }
        // Writing back only on a change avoids a replace, and the text-change callbacks it fires,
        // when the text is already formatted.
        if (!TextUtils.equals(s, sumText)) {
            s.replace(0, s.length(), sumText);
        }
    }

    @Override
    public boolean isSeparator(char c) {
        return c == '/';
    }

    @Override
    public boolean isValidInput(String s) {
        // The regex takes a first digit of 0 or 1, any second digit, an optional slash and two
        // year digits, so both "0524" and "05/24" pass before the expiry check.
        return !TextUtils.isEmpty(s) && s.matches("^[01]\\d/?\\d{2}$") && !isDateExpired(s);
    }

    @Override
    protected void setDescription(String filterText) {
        if (TextUtils.isEmpty(filterText)) {
            return;
        }

        StringBuilder dollarText = new StringBuilder();
        // Up to two characters are read as a month alone. Longer text is read as everything after
        // index 2 plus the year label, then the first two characters plus the month label.
        if (filterText.length() <= 2) {
            dollarText.append(filterText).append(ResourceUtils.getStringByName(editText.getContext(), "month"));
        } else {
            dollarText.append(DateUtils.replaceGroups(filterText.substring(2), ".(?!$)", "$0 "))
                    .append(ResourceUtils.getStringByName(editText.getContext(), "year"))
                    .append(filterText.substring(0, 2))
                    .append(ResourceUtils.getStringByName(editText.getContext(), "month"));
        }
        super.setDescription(dollarText.toString());
    }
}
