package com.miui.dalmedor.util;

import android.util.Log;

/**
 * The app's log: every call goes to android.util.Log. A message without a tag is logged under
 * {@link #TAG}. The callers name the levels in several forms; each form below says its level.
 */
public class Logger {
    public static final String TAG = "DalmeDor";

    protected Logger() {
    }

    // verbose: v, verbose, logVerbose, trace, dump, secure

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void verbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    public static void trace(String msg) {
        Log.v(TAG, msg);
    }

    public static void trace(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void dump(String msg) {
        Log.v(TAG, msg);
    }

    public static void secure(String msg) {
        Log.v(TAG, msg);
    }

    // debug: d, debug, log, logDebug, debugWithTag, logWithTag, logTagged

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debugWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logWithTag(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logTagged(String tag, String msg) {
        Log.d(tag, msg);
    }

    // info: i, info, logInfo, logMessage, infoWithTag, notice

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logMessage(String msg) {
        Log.i(TAG, msg);
    }

    public static void infoWithTag(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void notice(String msg) {
        Log.i(TAG, msg);
    }

    // warn: w, warn, warning, logWarn, logWarning

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }

    public static void warning(String msg) {
        Log.w(TAG, msg);
    }

    public static void logWarn(String msg) {
        Log.w(TAG, msg);
    }

    public static void logWarning(String msg) {
        Log.w(TAG, msg);
    }

    // error: e, error, logError, exception, logException, logThrowable, errorWithTag,
    // errorWithCause, errorWithThrowable

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
    }

    public static void logError(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void logError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void exception(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void logException(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void logThrowable(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void errorWithTag(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorWithCause(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

    public static void errorWithThrowable(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
