package com.miui.tsmclient.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.miui.dalmedor.util.VersionChannel;

/**
 * Versions of the system and of the app, for the log.
 */
public final class VersionUtils {
    private VersionUtils() {
    }

    public static String getRomVersion() {
        return VersionChannel.getIncrementalVersion();
    }

    public static String getHyperOsVersion() {
        return VersionChannel.getSystemVersion();
    }

    /** The app's version name and code, e.g. "1.2.0 (120)"; "" when the package can't be read. */
    public static String getAppVersion(Context context) {
        try {
            android.content.pm.PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
