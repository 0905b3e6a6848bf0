package com.miui.dalmedor.util;

import android.os.Build;
import android.text.TextUtils;

import miuix.core.util.SystemProperties;

/**
 * System device utility
 */
public class DeviceUtils {

    public static String getProperty(String key) {
        return SystemProperties.get(key);
    }

    public static boolean getBooleanProperty(String propertyName) {
        return SystemProperties.getBoolean(propertyName, false);
    }

    /**
     * Returns "" rather than null when the property is unset.
     */
    public static String getOsIncrementalVersion() {
        return TextUtils.isEmpty(SystemProperties.get("ro.mi.os.version.incremental")) ?
                "" : SystemProperties.get("ro.mi.os.version.incremental");
    }

    /**
     * Returns -1 when the property is unset; the setter only ever writes 1 or 0.
     */
    public static int getNfcFilterEnable() {
        return SystemProperties.getInt("persist.nfc_cfg.filterenable", -1);
    }

    public static void setNfcFilterEnable(boolean shouldSet) {
        int filterEnable = shouldSet ? 1 : 0;
        SystemProperties.set("persist.nfc_cfg.filterenable", filterEnable);
    }

    public static String getHomeAppPackage() {
        return SystemProperties.get("ro.miui.product.home", "com.miui.home");
    }

    public static boolean isAlphaDevice() {
        // An unset property reads as "", so both device checks return false.
        return SystemProperties.get("ro.product.mod_device", "").endsWith("_alpha");
    }

    public static boolean isInternalBuild() {
        String incremental = Build.VERSION.INCREMENTAL;
        // Needs at least three numeric groups, e.g. "8.3.15" or "8.3.15-internal".
        return !TextUtils.isEmpty(incremental) && incremental.matches("\\d+(.\\d+){2,}(-internal)?");
    }

    public static boolean isWalletFusionEnabled() {
        // Only an exact value of 1 enables fusion; an unset property reads as 0.
        return SystemProperties.getInt("ro.vendor.nfc.wallet_fusion", 0) == 1;
    }

    public static boolean isGlobalDevice() {
        return SystemProperties.get("ro.product.mod_device", "").contains("_global");
    }

    public static boolean isUserStableBuild() {
        String incremental = Build.VERSION.INCREMENTAL;
        // Requires a "user" build type and a version such as "V12.5.1.0.RKACNXM".
        return ("user".equals(Build.TYPE) && !TextUtils.isEmpty(incremental) && incremental.matches("^V(\\d+.)+([A-Z]+\\d{0,}.?)+(\\d+.?){0,}$"));
    }

    public static void setSelectCard(boolean select) {
        SystemProperties.set("persist.nfc_cfg.selectcard", select);
    }

    public static boolean isSupportBdLocation() {
        boolean isSupport = SystemProperties.getBoolean("ro.bdlocation", false);
        Logger.d("isSupportHDBDMode: " + isSupport);
        return isSupport;
    }
}
