/*
 * Static wrappers over android.util.Log at verbose, info and error levels; log sends a message
 * with a throwable at error level. The format argument is logged as given, not formatted.
 */
package log;

import android.util.Log;

public class LogUtils2 {

    public static void logVerbose(String tag, String format) {
        Log.v(tag, format);
    }

    public static void logError(String tag, String format) {
        Log.e(tag, format);
    }

    public static void logInfo(String tag, String format) {
        Log.i(tag, format);
    }

    public static void log(String tag, String format, Throwable tr) {
        Log.e(tag, format, tr);
    }
}
