/*
 * Formats values for statistics records: a timestamp becomes an unsigned base-32 string, and a
 * coordinate string is cut to at most two digits after its decimal point.
 */
package com.miui.tsmclient.analytics;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;

public class TSMStatConvertUtils {

    public static final int LBS_ACCURACY_LENGTH = 2;

    private TSMStatConvertUtils() {
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static String getStatFormatTime(long number) {
        return Long.toUnsignedString(number ,32);
    }

    public static String getStatFormatLbs(String longitudeOrLatitude) {
        if (TextUtils.isEmpty(longitudeOrLatitude) || !longitudeOrLatitude.contains(".")) {
            return longitudeOrLatitude;
        }

        int pointPos = longitudeOrLatitude.indexOf('.');
        // Keeps the text up to pointPos + 2 only when longer: "12.3456" (point at 2, length 7 > 4)
        // gives "12.34", while "12.3" stays unchanged.
        return longitudeOrLatitude.length() > (pointPos + LBS_ACCURACY_LENGTH)
                ? longitudeOrLatitude.substring(0, pointPos + LBS_ACCURACY_LENGTH + 1) : longitudeOrLatitude;
    }
}
