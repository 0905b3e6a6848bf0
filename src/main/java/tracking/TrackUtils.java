/*
 * Offers string helpers for tracking values: cutting a decimal string to two fraction digits and
 * writing a long as unsigned base-32.
 */
package tracking;

import android.annotation.TargetApi;
import android.text.TextUtils;

public class TrackUtils {
    public static String trimDecimals(String s) {
        if (!TextUtils.isEmpty(s) && s.contains(".")) {
            int indexOfDecimal = s.indexOf('.');
            // "3.14159" becomes "3.14", while "3.1" is left unchanged.
            if (s.length() > indexOfDecimal + 2) {
                s = s.substring(0, indexOfDecimal + 3);
            }
        }
        return s;
    }

    @TargetApi(26)
    public static String toBase32String(long value) {
        String result = Long.toUnsignedString(value, 32);
        return result;
    }

}
