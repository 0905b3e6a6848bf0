package config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration the servers push to the device, by module (for example "smartcards"): kept in
 * one preferences file per module, the whole module under {@link #KEY_MODULE} (a JSON object of
 * the entries received) and single entries under their own keys. A module never pushed reads as
 * empty.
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

    /**
     * Keeps what the server holds for one user of the module (null: nothing); the module is then
     * known.
     */
    public static void putForUser(Context context, String module, String user, String value) {
        SharedPreferences prefs = prefs(context, module);
        String whole;
        try {
            whole = new JSONObject(prefs.getString(KEY_MODULE, "{}")).put(user, value).toString();
        } catch (JSONException e) {
            whole = "{}";
        }
        prefs.edit().putString(KEY_MODULE, whole).putString(user, value).apply();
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
