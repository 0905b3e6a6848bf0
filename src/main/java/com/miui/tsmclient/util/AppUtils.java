/*
 * Static helpers for device checks (NFC, Bluetooth, settings flags), package queries (install
 * state, version, signing digest, metadata, the package that owns a process), launching other
 * apps, and wiping this app's stored data. The methods keep no state; each reads from the Context
 * or system service it is given. The launch helpers share one pattern: isPackageInstalled chooses
 * between starting the target and ViewUtils.openMarketDetails for that package.
 */
package com.miui.tsmclient.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import app.cardrecord.DataCleaner;
import app.nfc2.NfcOperatorFactory;

import com.miui.tsmclient.entity.AppInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.util.PrefUtils;

import java.io.File;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.util.SettingsHelper;
import com.miui.dalmedor.util.ViewUtils;

public class AppUtils {

    public static boolean isNfcAvailable(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Both conditions must hold: the system NFC adapter exists and is switched on, and the
        // operation from NfcOperatorFactory reports itself available. The operation is queried
        // even when there is no adapter.
        boolean hasNfc = adapter != null && adapter.isEnabled();

        boolean result = NfcOperatorFactory.getOperation().isAvailable();
        return hasNfc && result;
    }

    public static void clearNextPayCta(Context context) {
        Intent intent = new Intent();
        intent.setAction("com.miui.nextpay.action.CLEAR_CTA");
        intent.setPackage("com.miui.nextpay");
        // Only receivers in the named package that hold the given permission get this broadcast.
        context.sendBroadcast(intent, "com.miui.tsmclient.permission.TSM_GROUP");
        // Runs after the broadcast has been sent because clearing user data also ends this app's
        // process.
        clearUserData(context);
    }

    public static void clearAppData(Context context) {
        // Clears each store in turn inside the running process, unlike clearUserData, so the app
        // keeps running; an exception from any step skips the steps after it.
        Logger.log("clear app data");
        CardInfoManager.getInstance(context).clear();
        PrefUtils.clear(context);
        PreferenceUtils.clear(context);
        DataCleaner.clear(context);
        GeoFencingClient.getInstance().clearFences();
        RfCardsCustomTimeManager.getInstance(context).clear();
    }

    public static boolean clearUserData(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns true when the system accepted the request. The app's files, databases and
        // preferences are then removed and its process is killed.
        return activityManager.clearApplicationUserData();
    }

    public static AppInfo getAppInfo(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(str, 0);
            if (packageInfo != null) {
                // getLongVersionCode carries versionCodeMajor in its upper 32 bits; the int cast
                // keeps only the lower 32, the classic versionCode.
                int versionCode = (int) packageInfo.getLongVersionCode();
                AppInfo appInfo = new AppInfo();
                appInfo.setVersionCode(versionCode);
                String loadLabel = packageInfo.applicationInfo.loadLabel(packageManager).toString();
                appInfo.setAppName(loadLabel);
                appInfo.setIcon(packageInfo.applicationInfo.loadIcon(packageManager));
                appInfo.setPackageName(packageInfo.applicationInfo.packageName);
                appInfo.setVersionName(packageInfo.versionName);
                Logger.log("getAppInfo:" + appInfo);
                return appInfo;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("getAppInfo:", e);
        }
        // Null when the package is not installed or no PackageInfo comes back.
        return null;
    }

    public static boolean getMetaDataBoolean(Context context, String str, String str2, boolean z) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // 128 is PackageManager.GET_META_DATA; without it applicationInfo.metaData is null.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(str, 128);
            Bundle bundle = applicationInfo.metaData;
            // z comes back when the app has no metadata, when the key is absent or when the
            // package is not found. A key whose value is not a boolean also yields z, through
            // getBoolean's default.
            if (bundle != null && bundle.containsKey(str2)) {
                return applicationInfo.metaData.getBoolean(str2, z);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("getApplicationMetaDataBoolean meta data not found", e);
        }
        return z;
    }

    private static String getPackageNameByUid(Context context, int uid) {
        PackageManager packageManager = context.getPackageManager();
        String[] packagesForUid = packageManager.getPackagesForUid(uid);
        // Several packages can share one uid; only the first is taken, and an empty string means
        // no package.
        return (packagesForUid == null || packagesForUid.length == 0) ? "" : packagesForUid[0];
    }

    public static String getProcessPackageName(Context context, int uid, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String processPkgName = null;
        // Looks for the running process with this pid and takes the first package in its list.
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (pid == info.pid) {
                processPkgName = info.pkgList[0];
                break;
            }
        }
        // Falls back to the uid lookup when the pid is not among the running processes that were
        // returned.
        if (TextUtils.isEmpty(processPkgName)) {
            processPkgName = getPackageNameByUid(context, uid);
        }
        return processPkgName;
    }

    public static String getReferrerHost(Activity activity) {
        // Null when there is no activity or the activity has no referrer; otherwise the host part
        // of the referrer Uri.
        return activity != null && activity.getReferrer() != null ? activity.getReferrer().getHost() : null;
    }

    public static String getSignatureSha256(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        try {
            String hexString = null;
            PackageInfo packageInfo = packageManager.getPackageInfo(str, PackageManager.GET_SIGNATURES);
            if (packageInfo != null) {
                Signature[] signatures = packageInfo.signatures;
                // Only the first signature is hashed: SHA-256 over its raw bytes, turned into hex
                // by Coder. The result is null when the package is missing, has no signatures or
                // SHA-256 is unavailable.
                if (signatures != null && signatures.length > 0) {
                    MessageDigest instance = MessageDigest.getInstance("SHA-256");
                    instance.update(packageInfo.signatures[0].toByteArray());
                    hexString = Coder.bytesToHexString(instance.digest());
                }
            }
            return hexString;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException unused) {
            Logger.logError("getSignature failed");
            return null;
        }
    }

    public static boolean isPackageInstalled(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(str, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public static boolean isBleRestricted(Context context) {
        // Restricted only when the global value is exactly 1; a missing setting reads as 0,
        // meaning not restricted.
        int globalInt = SettingsHelper.getGlobalInt(context, "bluetooth_restricte_state", 0);
        boolean z = globalInt == 1;
        Logger.log("AppUtils isBLERestricted:" + z);
        return z;
    }

    public static boolean isInvisibleModeEnabled(Context context) {
        try {
            // The secure setting must exist; a missing key throws, which is reported as not
            // enabled.
            return SettingsHelper.getSecureInt(context, "key_invisible_mode_state") == 1;
        } catch (Settings.SettingNotFoundException e) {
            Logger.log("the key of key_invisible_mode_state isn't found");
            return false;
        }
    }

    public static boolean isDeviceProvisioned(Context context) {
        // Non-zero means device setup has finished; a missing value defaults to 0, meaning not
        // provisioned.
        return Settings.Secure.getInt(context.getContentResolver(), "device_provisioned", 0) != 0;
    }

    public static boolean hasSkipAuthFlag() {
        // Only the existence of the file matters, not its contents.
        return new File("/data/system/tsmconfig/skip_auth_flag").exists();
    }

    public static void exitProcess() {
        System.exit(0);
    }

    public static void openUriOrStore(Activity activity, String str, String str2, int i) {
        // str is the package that must be installed, str2 the Uri viewed when it is, and i the
        // request code handed back to the activity's onActivityResult.
        if (isPackageInstalled(activity, str)) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(str2));
            activity.startActivityForResult(intent, i);
        } else {
            ViewUtils.openMarketDetails(activity, str);
        }
    }

    public static void launchApp(Context context, String str) {
        if (isPackageInstalled(context, str)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(str);
            // NEW_TASK allows starting from a Context that is not an Activity; with CLEAR_TASK,
            // any existing task of the target is cleared and the app starts fresh from its launch
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } else {
            ViewUtils.openMarketDetails(context, str);
        }
    }

    public static void launchAppForResult(Fragment fragment, String str, int i) {
        Context context = fragment.getContext();
        if (isPackageInstalled(context, str)) {
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(str);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Same as launchApp, except that the result is delivered to the fragment under request
            // code i.
            ViewUtils.startActivityForResult(fragment, intent, i);
        } else {
            ViewUtils.openMarketDetails(context, str);
        }
    }

    public static void setComponentEnabled(Context context, String str, boolean z) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // str is a class name inside this app's own package. Flag 0 omits DONT_KILL_APP, so the
        // system may kill this app when the state changes.
        packageManager.setComponentEnabledSetting(new ComponentName(packageName, str), z ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
    }

    public static void startAppByUri(Context context, String str, String str2) {
        Logger.log("startAppByUri intent uri is: " + str);
        // Falls back to launchApp when the uri is empty or str2 is not installed; launchApp in
        // turn opens the store page for a package that is not installed.
        if (!TextUtils.isEmpty(str) && isPackageInstalled(context, str2)) {
            try {
                Intent parseUri = Intent.parseUri(str, Intent.URI_INTENT_SCHEME);
                // setFlags replaces any flags carried in the parsed uri instead of adding to them.
                parseUri.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(parseUri);
            } catch (URISyntaxException e) {
                Logger.logException("startAppByUri start uri failed", e);
                // A uri that cannot be parsed still opens the app through its ordinary launch
                // intent.
                launchApp(context, str2);
            }
        } else {
            launchApp(context, str2);
        }
    }

    public static void openNotificationFilterSettings(Fragment fragment, int i) {
        try {
            Intent intent = new Intent("android.intent.action.MAIN");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClassName("com.android.settings", "com.android.settings.Settings$NotificationFilterActivity");
            Bundle bundle = new Bundle();
            bundle.putString("packageName", fragment.getContext().getPackageName());
            int i2 = fragment.getContext().getApplicationInfo().uid;
            bundle.putInt("uid", i2);
            // This app's package name and uid are handed to the Settings screen in this nested
            // bundle, as its fragment arguments.
            intent.putExtra(":settings:show_fragment_args", bundle);
            ViewUtils.startActivityForResult(fragment, intent, i);
        } catch (ActivityNotFoundException e) {
            // When this Settings activity does not exist on the device the failure is only logged,
            // and no result reaches the fragment.
            Logger.logException("start setting notification error", e);
        }
    }
}
