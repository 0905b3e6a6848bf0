package config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The configuration the servers push to the device, by module (for example "smartcards"): kept in
 * one preferences file per module, the whole module under {@link #KEY_MODULE} and single entries
 * under their own keys. A module never pushed reads as empty.
 */
public class ConfigStorage {
    static final String KEY_MODULE = "module_data";
    private static final String FILE_PREFIX = "config_";

    private ConfigStorage() {
    }

    private static SharedPreferences prefs(Context context, String module) {
        return context.getSharedPreferences(FILE_PREFIX + module, Context.MODE_PRIVATE);
    }

    /** The whole module, or null. */
    public static String read(Context context, String module) {
        return prefs(context, module).getString(KEY_MODULE, null);
    }

    /** The module's entry for one user (a hashed device id), or null. */
    public static String readForUser(Context context, String module, String user) {
        return getValue(context, module, user);
    }

    public static String getValue(Context context, String module, String key) {
        return key == null ? null : prefs(context, module).getString(key, null);
    }

    /** The entry as a number, 0 when it is absent or not a number. */
    public static int getInt(Context context, String module, String key) {
        String value = getValue(context, module, key);
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
