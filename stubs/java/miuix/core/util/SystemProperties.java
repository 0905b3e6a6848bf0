// Stand-in for the maker's UI kit (miuix.core): system properties, read and written through the platform's android.os.SystemProperties.
package miuix.core.util;

public final class SystemProperties {
    private SystemProperties() {
    }

    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static String get(String key, String def) {
        return android.os.SystemProperties.get(key, def);
    }

    public static int getInt(String key, int def) {
        return android.os.SystemProperties.getInt(key, def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return android.os.SystemProperties.getBoolean(key, def);
    }

    public static void set(String key, int value) {
        android.os.SystemProperties.set(key, String.valueOf(value));
    }

    public static void set(String key, boolean value) {
        android.os.SystemProperties.set(key, value ? "1" : "0");
    }
}
