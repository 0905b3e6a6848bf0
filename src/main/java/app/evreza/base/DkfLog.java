/*
 * Thin wrappers over android.util.Log that put DKF.SDK. in front of every tag.
 */
package app.evreza.base;

import android.util.Log;

public class DkfLog {
    /**
     * Nothing in this class sets this flag, so debug() writes nothing.
     */
    private static boolean DEBUG = false;

    public static void info(String tag, String info) {
        // info logs at debug level, not through Log.i.
        Log.d("DKF.SDK." + tag, info);
    }

    public static void error(String tag, String arg) {
        Log.e("DKF.SDK." + tag, arg);
    }

    public static void debug(String tag, String arg) {
        if (DEBUG) {
            Log.v("DKF.SDK." + tag, arg);
        }
    }

    public static void warn(String tag, String arg) {
        Log.w("DKF.SDK." + tag, arg);
    }
}
