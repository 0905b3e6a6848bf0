/*
 * Formats and checks a card expiry date, typed as month and year, into the MM/YY form inside an
 * Editable. format cleans the text and keeps four characters. It adds a leading zero when the
 * first digits can only be a one-digit month, then inserts the separator. isValid accepts the
 * MM/YY or MMYY pattern only if that month has not yet passed.
 */
package com.miui.dalmedor.util;

import android.text.Editable;
import android.text.TextUtils;

import java.util.Calendar;

public class ValidDateFormatter extends Formatter {

    private static final char SEPARATOR = '/';

    @Override
    public void clean(Editable data) {
        // i only advances when a character is kept, because a deletion shifts the next character
        // into position i. A '0' following another '0' is also dropped, so "1005" becomes "105".
        for (int i = 0; i < data.length(); ) {
            if (!isValidCharacter(data.charAt(i))) {
                data.delete(i, i + 1);
            } else if (i != 0 && data.charAt(i) == '0' && data.charAt(i - 1) == '0') {
                data.delete(i, i + 1);
            } else {
                i++;
            }
        }
    }

    @Override
    public void cover(Editable editable) {

    }

    @Override
    public void format(Editable toEditable) {
        String origin = clean(toEditable.toString());
        StringBuilder data = new StringBuilder(origin);

        if (data.length() > 4) {
            data.delete(4, data.length());
        }

        // 获取到修改后的编辑 可能为月份的 判断月份是否超过12
        for (int i = 0; i < data.length(); i++) {
            char tmp = data.charAt(i);
            // A first digit 2 to 9 cannot start a two-digit month, so "5" becomes "05". A second
            // digit above 2 after a nonzero first digit also pads, turning "13" into "013", later
            // shown as "01/3". Only the first match pads, because of the break.
            if ((i == 0 && tmp > '1' && tmp <= '9')
                    || (i == 1 && tmp > '2' && data.charAt(0) > '0')) {
                data.insert(0, "0");
                break;
            }
        }

        // Padding can push the text back to five characters, so the four-character limit is
        // applied again.
        if (data.length() > 4) {
            data.delete(4, data.length());
        }

        // Two characters get a trailing separator, turning "12" into "12/", unless the text had
        // three characters before formatting. A third character that is not the separator gets one
        // before it, so "1225" becomes "12/25".
        if ((toEditable.length() != 3 && data.length() == 2)
                || (data.length() > 2 && data.charAt(2) != SEPARATOR)) {
            data.insert(2, "/");
        }

        // The Editable is rewritten only when the result differs from its current text.
        if (!TextUtils.equals(toEditable, data)) {
            toEditable.replace(0, toEditable.length(), data);
        }
    }

    @Override
    public boolean isValid(String validDate) {
        return !TextUtils.isEmpty(validDate)
                && validDate.matches("^[01]\\d/?\\d{2}$")
                && !isExpired(validDate);
    }

    /**
     * This is only called from isValid after the pattern check, so both two-digit parses see
     * digits.
     */
    private boolean isExpired(String validDate) {
        if (TextUtils.isEmpty(validDate)) {
            return true;
        }

        int len = validDate.length();
        if (len < 4) {
            return true;
        }

        String monthStr = validDate.substring(0, 2);
        String yearStr = validDate.substring(len - 2);
        int month = Integer.parseInt(monthStr);
        int year = Integer.parseInt(yearStr);

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int nowYear = now.get(Calendar.YEAR) % 100;
        // Calendar.MONTH is zero-based, the entered month is one-based
        int nowMonth = now.get(Calendar.MONTH) + 1;

        // A card stays valid through its expiry month: with nowYear 25 and nowMonth 3, "03/25" is
        // not expired while "02/25" and "12/24" are.
        return (nowYear > year) || (nowYear == year && month < nowMonth);
    }

    @Override
    public boolean isSeparator(char data) {
        return data == SEPARATOR;
    }
}
