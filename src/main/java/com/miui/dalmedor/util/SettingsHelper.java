/*
 * Thin wrappers that read and write Settings.Global and Settings.Secure through the context's
 * ContentResolver. The string getters return null for a missing key. getSecureInt throws
 * SettingNotFoundException when the key is missing or not an integer. Writes to these tables need
 * the WRITE_SECURE_SETTINGS permission.
 */
package com.miui.dalmedor.util;

import android.content.Context;
import android.provider.Settings;

public class SettingsHelper {

    public static int getGlobalInt(Context context, String key, int def) {
        return Settings.Global.getInt(context.getContentResolver(), key, def);
    }

    public static String getGlobalString(Context context, String key) {
        return Settings.Global.getString(context.getContentResolver(), key);
    }

    public static int getSecureInt(Context context, String key) throws Settings.SettingNotFoundException {
        return Settings.Secure.getInt(context.getContentResolver(), key);
    }

    public static String getSecureString(final Context context, final String name) {
        return Settings.Secure.getString(context.getContentResolver(), name);
    }

    public static boolean putGlobalString(Context context, String key, String value) {
        return Settings.Global.putString(context.getContentResolver(), key, value);
    }

    public static boolean putSecureInt(final Context context, final String name, final int value) {
        return Settings.Secure.putInt(context.getContentResolver(), name, value);
    }

    public static boolean putSecureString(final Context context, final String name, final String value) {
        return Settings.Secure.putString(context.getContentResolver(), name, value);
    }

}
