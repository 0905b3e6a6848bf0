package com.miui.dalmedor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings store under the name part of the callers use; it is {@link PreferenceUtils}.
 */
public final class PrefUtils extends PreferenceUtils {
    public static final String KEY_SUPPORT_DIGITAL_PURSE = "key_support_digital_purse";
    public static final String PREF_KEY_LAST_USER_NAME = "key_last_user_name";
    private static final String KEY_TRAVEL_INFO_TIP_PREFIX = "key_travel_info_tip_";

    private PrefUtils() {
    }

    /**
     * The trip notice kept for a card, or null.
     */
    public static String getTravelInfoTip(Context context, String aid) {
        return getString(context, KEY_TRAVEL_INFO_TIP_PREFIX + aid, null);
    }

    /**
     * Keeps the trip notice for a card; null drops it.
     */
    public static void setTravelInfoTip(Context context, String aid, String tip) {
        if (tip == null) {
            remove(context, KEY_TRAVEL_INFO_TIP_PREFIX + aid);
        } else {
            putString(context, KEY_TRAVEL_INFO_TIP_PREFIX + aid, tip);
        }
    }

    /**
     * Drops the account's data. What the app keeps across accounts stays: the hash of the last
     * account and the privacy consent (only {@link PreferenceUtils#clear} drops those).
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (String key : getPreferences(context).getAll().keySet()) {
            if (!key.equals(ACCOUNT_HASH_KEY) && !key.startsWith("key_privacy_status")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public static void setDoubleHomeAvailability(Context context) {
        resetPreferences(context);
    }
}
