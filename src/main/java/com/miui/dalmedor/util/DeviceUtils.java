/*
 * Answers device, build and screen questions for the rest of the app. It reads system properties
 * through SystemProperties, the current Configuration, and a few hidden platform settings reached
 * by reflection. The navigation queries chain: getNavigationBarHeight asks hasNavigationBar, which
 * reads the forced-gesture and gesture-version settings. Device model, firmware, device id and SIM
 * numbers come from the DeviceInfoProvider of a CardInfo, and a placeholder card is used when none
 * is given.
 */
package com.miui.dalmedor.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import fold.FoldStateHelper;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.dalmedor.smartcard.Coder;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import miuix.core.util.SystemProperties;

import device.DeviceLevel;

/**
 * System device utility
 *
 * Static device and environment queries. Several answers are cached in static fields for the life
 * of the process, so later changes to the underlying state are not picked up.
 */
public class DeviceUtils {

    public static String getProperty(String key) {
        return SystemProperties.get(key);
    }

    /**
     * Unset or unparsable properties read as false.
     */
    public static boolean getBooleanProperty(String propertyName) {
        return SystemProperties.getBoolean(propertyName, false);
    }

    /**
     * Returns the empty string rather than null when the property is empty or unset.
     */
    public static String getOsIncrementalVersion() {
        return TextUtils.isEmpty(SystemProperties.get("ro.mi.os.version.incremental")) ?
                "" : SystemProperties.get("ro.mi.os.version.incremental");
    }

    /**
     * -1 means the property is unset; setNfcFilterEnable only ever writes 1 or 0.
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

    /**
     * Needs _alpha as the suffix of mod_device, whereas isGlobalDevice accepts _global anywhere in
     * the value.
     */
    public static boolean isAlphaDevice() {
        return SystemProperties.get("ro.product.mod_device", "").endsWith("_alpha");
    }

    public static boolean isInternalBuild() {
        String incremental = Build.VERSION.INCREMENTAL;
        // Needs at least three numeric groups: "12.3.45" and "12.3.45-internal" match, "12.3" does
        // not.
        return !TextUtils.isEmpty(incremental) && incremental.matches("\\d+(.\\d+){2,}(-internal)?");
    }

    public static boolean isWalletFusionEnabled() {
        // Only the exact value 1 enables it; an unset property reads as 0.
        return SystemProperties.getInt("ro.vendor.nfc.wallet_fusion", 0) == 1;
    }

    public static boolean isGlobalDevice() {
        return SystemProperties.get("ro.product.mod_device", "").contains("_global");
    }

    public static boolean isUserStableBuild() {
        String incremental = Build.VERSION.INCREMENTAL;
        // Needs a user build and an incremental such as "V1.2.ABC": V, dotted numbers, then an
        // upper-case code with optional trailing digits.
        return ("user".equals(Build.TYPE) && !TextUtils.isEmpty(incremental) && incremental.matches("^V(\\d+.)+([A-Z]+\\d{0,}.?)+(\\d+.?){0,}$"));
    }

    public static void setSelectCard(boolean select) {
        // The persist. prefix keeps the value across reboots.
        SystemProperties.set("persist.nfc_cfg.selectcard", select);
    }

    /** Whether the device offers the card holder (card package) home; off when the property is unset. */
    public static boolean isCardHolderEnabled() {
        return SystemProperties.getBoolean("ro.vendor.nfc.card_holder", false);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isSupportBdLocation() {
        boolean isSupport = SystemProperties.getBoolean("ro.bdlocation", false);
        Logger.d("isSupportHDBDMode: " + isSupport);
        return isSupport;
    }

    /**
     * Finds MiuiSettings.Global.getBoolean by reflection and calls it statically. A null context,
     * a missing class or method, or a non-Boolean result all give false.
     */
    public static boolean isForceFsgNavBar(Context context) {
        if (context != null) {
            try {
                Object result = ReflectionUtils.getMethod(ReflectionUtils.forName("android.provider.MiuiSettings$Global"), "getBoolean", ContentResolver.class, String.class)
                        .invoke(null, context.getContentResolver(), "force_fsg_nav_bar");
                if (result instanceof Boolean) {
                    return (Boolean) result;
                }
            } catch (Exception e) {
                Logger.error("get gesture navigation bar failed", e);
            }
        }
        return false;
    }

    /**
     * 判断设备评级是否为4(normal)及以上
     *
     * @return 设备评级是否不低于4
     */
    public static int getDeviceLevel() {
        // Returns the raw rating; the helpers below compare it with 4.
        return DeviceLevel.getDeviceLevel();
    }

    public static boolean isNormalAndHighUltraDevice() {
        int deviceLevel = DeviceLevel.getDeviceLevel();
        Logger.debug("isNormalAndHighUltraDevice:" + deviceLevel);
        // Counts level 4 and every level above it; isNormalDevice and isHighAndUltraDevice split
        // this into == 4 and > 4.
        return deviceLevel >= 4;
    }

    /**
     * 判断设备评级是否为4(normal)
     *
     * @return 设备评级是否等于4
     */
    public static boolean isNormalDevice() {
        int deviceLevel = DeviceLevel.getDeviceLevel();
        Logger.debug("isNormalDevice:" + deviceLevel);
        return deviceLevel == 4;
    }

    /**
     * 判断设备评级是否高于4(normal)
     *
     * @return 设备评级是否大于4
     */
    public static boolean isHighAndUltraDevice() {
        int deviceLevel = DeviceLevel.getDeviceLevel();
        Logger.debug("isHighAndUltraDevice:" + deviceLevel);
        return deviceLevel > 4;
    }

    /** A phone held sideways has too little height for the expanded action bar. */
    public static boolean shouldCollapseActionBar(Activity activity) {
        // Example: a phone with smallestScreenWidthDp 411 in landscape gives true. A tablet at 800
        // gives false because isLargeScreen is true.
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                && !isLargeScreen(activity);
    }

    /** The window shares the screen, or shows on a closed flip phone's small screen. */
    public static boolean prefersCollapsedActionBar(Activity activity) {
        return activity.isInMultiWindowMode() || isFlipDeviceClosed(activity);
    }

    public static boolean isLargeScreen(Context context) {
        // Strict comparison, so a smallest width of exactly 600dp does not count as large.
        return context.getResources().getConfiguration().smallestScreenWidthDp > 600;
    }

    public static boolean isNightMode(Context context) {
        // Masking drops the other uiMode bits, so only the night setting is compared.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Null until the first isFlipDevice call resolves it. A failed reflective call caches false,
     * so later calls skip reflection.
     */
    private static Boolean cachedFlipDevice;

    public static boolean isFlipDevice() {
        if (cachedFlipDevice != null) {
            return cachedFlipDevice;
        }
        try {
            Object result = ReflectionUtils.getMethod(ReflectionUtils.forName("miui.util.MiuiMultiDisplayTypeInfo"), "isFlipDevice").invoke(null);
            if (result instanceof Boolean) {
                cachedFlipDevice = (Boolean) result;
            }
        } catch (Exception e) {
            Logger.error("get isFlipDevice failed", e);
            cachedFlipDevice = false;
        }
        return cachedFlipDevice;
    }

    /**
     * Non-flip devices are neither open nor closed: both this and isFlipDeviceClosed return false
     * for them.
     */
    public static boolean isFlipDeviceOpen(Context context) {
        return isFlipDevice() && !FoldStateHelper.isClosed(context);
    }

    public static boolean isFlipDeviceClosed(Context context) {
        return isFlipDevice() && FoldStateHelper.isClosed(context);
    }

    /**
     * Code names compared with getDeviceModel's result; sFingerprintOnScreenModels backs
     * hasUnderScreenFingerprint.
     */
    private static final String[] sCetusModels = new String[]{"cetus"};
    private static final String[] sSmallScreenModels = new String[]{"cetus"};
    private static final String[] sFingerprintOnScreenModels = new String[]{"ursa", "equuleus", "tucana"};


    /**
     * Looks the model up in sCetusModels, reading it from a placeholder card. A listed model is
     * small-screen only while its configuration is not large-screen; any other model gives false.
     */
    public static boolean isSmallScreenDevice(Context context) {
        String deviceModel = getDeviceModel(null);
        int i = 0;
        while (true) {
            if (i >= sCetusModels.length) {
                return false;
            }
            if (TextUtils.equals(sCetusModels[i], deviceModel)) {
                return !isLargeScreen(context);
            }
            i++;
        }

    }

    public static boolean isCetusDevice() {
        return TextUtils.equals(getDeviceModel(null), "cetus");
    }

    /**
     * -1 means not yet computed, 0 means true and 1 means false. Once set, it stays for the life
     * of the process.
     */
    private static int sFullScreenGestureCache = -1;

    public static boolean isFullScreenGestureDevice() {
        if (sFullScreenGestureCache == -1) {
            // Builds on the cached isGestureNavigationMode and excludes the cetus model.
            if (isGestureNavigationMode() && !isCetusDevice()) {
                sFullScreenGestureCache = 0;
            } else {
                sFullScreenGestureCache = 1;
            }
        }
        return sFullScreenGestureCache == 0;
    }

    public static boolean isGestureLineHidden(Context context) {
        // Returns true when the hide_gesture_line global setting is 0 or absent.
        return Settings.Global.getInt(context.getContentResolver(), "hide_gesture_line", 0) == 0;
    }

    /**
     * Uses the same hidden getter as isForceFsgNavBar, reached through getDeclaredMethod and
     * setAccessible. Any failure gives false, including a null result that cannot unbox.
     */
    public static boolean isGestureVersionThreeEnabled(Context context) {
        try {
            Method declaredMethod = Class.forName("android.provider.MiuiSettings$Global").getDeclaredMethod("getBoolean", ContentResolver.class, String.class);
            declaredMethod.setAccessible(true);
            return (Boolean) declaredMethod.invoke((Object) null, context.getContentResolver(), "use_gesture_version_three");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean hasUnderScreenFingerprint() {
        // True if the fod property is set or the model is one of the listed on-screen fingerprint
        // models.
        return DeviceUtils.getBooleanProperty("ro.hardware.fp.fod") || Arrays.asList(sFingerprintOnScreenModels).contains(getDeviceModel(null));
    }

    /**
     * Uses the same -1, 0 and 1 encoding as sFullScreenGestureCache.
     */
    private static int sGestureNavCache = -1;

    public static boolean isGestureNavigationMode() {
        if (sGestureNavCache == -1) {
            // 折叠状态为3或5时视为满足条件，结果会被缓存
            int currentFoldState = FoldStateHelper.getFoldState(AppEnvironment.getContext());
            if (currentFoldState == 3 || currentFoldState == 5) {
                sGestureNavCache = 0;
            } else {
                sGestureNavCache = 1;
            }
        }
        return sGestureNavCache == 0;
    }

    /**
     * Forced gesture navigation off gives true. On with gesture version three gives
     * isGestureLineHidden. On without it gives false.
     */
    public static boolean hasNavigationBar(Context context) {
        if (isForceFsgNavBar(context)) {
            if (isGestureVersionThreeEnabled(context)) {
                return isGestureLineHidden(context);
            }
            return false;
        }
        return true;
    }


    public static boolean isIslandSupported() {
        return SystemProperties.getBoolean("persist.sys.feature.island", false);
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots and off non-secure displays; a null activity
     * is ignored.
     */
    public static void setSecureFlag(Activity activity, boolean isSecure) {
        if (activity == null) return;
        if (isSecure) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getAppVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * A package that is not installed gives 0 instead of an exception; the value comes from the
     * int versionCode field.
     */
    public static int getVersionCode(Context context, String pkgName) {
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            return pkgInfo.versionCode;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    /**
     * A missing package gives the empty string, but an installed package may still report a null
     * versionName.
     */
    public static String getVersionName(Context context, String pkgName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return "";
        }
    }

    public static String getFirmwareVersion(CardInfo cardInfo) {
        return getDeviceInfoOrDummy(cardInfo).getDeviceFirmwareVersion();
    }

    /**
     * Ids that start with vaid_ are returned unchanged, and other non-empty ids are hashed by
     * Coder.hashDeviceInfo. A null id becomes the empty string.
     */
    public static String getHashedDeviceId(Context context, CardInfo cardInfo) {
        String deviceId = getDeviceInfoOrDummy(cardInfo).getDeviceId(context);
        if (!TextUtils.isEmpty(deviceId) && !deviceId.startsWith("vaid_")) {
            deviceId = Coder.hashDeviceInfo(deviceId);
        }
        return deviceId == null ? "" : deviceId;
    }

    /**
     * Gives the three-letter ISO 639-2 code of the default locale, for example "eng" rather than
     * "en".
     */
    public static String getLanguageCode() {
        return Locale.getDefault().getISO3Language();
    }

    public static String getDeviceModel(CardInfo cardInfo) {
        return getDeviceInfoOrDummy(cardInfo).getDeviceModel();
    }

    public static String getDeviceName() {
        return VersionChannel.getChannel();
    }

    public static String getDeviceSku() {
        return VersionChannel.getSystemVersion();
    }

    public static String getDeviceCode(CardInfo cardInfo) {
        return VersionChannel.getBuildChannel();
    }

    /**
     * Zero when hasNavigationBar reports no bar. Otherwise the framework dimen
     * navigation_bar_height in pixels, or 0 when that resource id is not found.
     */
    public static int getNavigationBarHeight(Context context) {
        if (!hasNavigationBar(context)) {
            return 0;
        }
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        Logger.info("DeviceUtils", "getNavigationBarHeight = " + result);
        return result;
    }

    /**
     * A null card is replaced by a fresh placeholder built with type "DUMMY", so callers without a
     * card still get a provider.
     */
    private static DeviceInfoProvider getDeviceInfoOrDummy(CardInfo cardInfo) {
        if (cardInfo == null) {
            cardInfo = CardInfoFactory.makeCardInfo("DUMMY", null);
        }
        return cardInfo.getDeviceInfo();
    }

    public static String getDeviceVariant() {
        return VersionChannel.getIncrementalVersion();
    }

    public static List<String> getSimNumbers(CardInfo cardInfo) {
        return getDeviceInfoOrDummy(cardInfo).getSIMNumber();
    }

    /**
     * Gives a Surface.ROTATION_* value for the default display, or 0 when the window service is
     * unavailable.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm != null ? wm.getDefaultDisplay().getRotation() : 0;
    }

    /**
     * Passes only if app notifications are enabled and the status bar provider's canShowFocus call
     * returns true for this package. A null result bundle or any exception counts as not
     * permitted.
     */
    public static boolean hasFocusNotificationPermission(Context context) {
        boolean granted = NotificationManagerCompat.from(context).areNotificationsEnabled();
        if (!granted) {
            Logger.debug("areNotificationsEnabled is false");
            return false;
        }
        try {
            Uri uri = Uri.parse("content://miui.statusbar.notification.public");
            Bundle arg = new Bundle();
            arg.putString("package", context.getPackageName());
            Bundle extra = context.getContentResolver().call(uri, "canShowFocus", null, arg);
            granted = extra != null && extra.getBoolean("canShowFocus", false);
        } catch (Exception e) {
            Logger.error("hasFocusNotificationPermission", e);
            granted = false;
        }
        Logger.debug("hasFocusNotificationPermission:" + granted);
        return granted;
    }
}
