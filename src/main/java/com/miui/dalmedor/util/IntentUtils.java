package com.miui.dalmedor.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.dalmedor.smartcard.exception.InvalidTLVException;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;

import java.util.List;
import java.util.Locale;

/**
 * Questions about the app's activities and the device, and the service starts of
 * {@link IntentSendUtils}.
 */
public final class IntentUtils extends IntentSendUtils {
    private IntentUtils() {
    }

    /** The system version, e.g. "V14.0.5.0.TMACNXM". */
    public static String getMiuiSystemVersion() {
        return VersionChannel.getIncrementalVersion();
    }

    public static String getSystemVersion() {
        return VersionChannel.getIncrementalVersion();
    }

    /** The OS version, e.g. "OS1.0.5.0.UNACNXM". */
    public static String getHyperOSVersion() {
        return VersionChannel.getSystemVersion();
    }

    /** The channel of the OS version: PRE, DEV, STABLE or OTHER. */
    public static String getRomType() {
        return VersionChannel.getChannel();
    }

    /** The channel of the build: ALPHA, DEV, STABLE or OTHER. */
    public static String getRomType(Context context) {
        return VersionChannel.getBuildChannel();
    }

    public static String getMiuiRomType(Context context) {
        return VersionChannel.getBuildChannel();
    }

    public static int getVersionCode(Context context) {
        return getAppVersionCode(context);
    }

    /** The app's version code, 0 when the package can't be read. */
    public static int getAppVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Upper-case hex MD5 of the text, null when it can't be computed. */
    public static String md5(String text) {
        return Utility.md5(text);
    }

    public static String getMd5(String text) {
        return md5(text);
    }

    public static String digest(String text) {
        return md5(text);
    }

    /** The aid as reported: upper-case hex. */
    public static String formatAid(String aid) {
        return aid == null ? null : aid.toUpperCase(Locale.ROOT);
    }

    /**
     * Whether some activity can handle the intent.
     */
    public static boolean canStartActivity(Context context, Intent intent) {
        return context != null && intent != null
                && context.getPackageManager().resolveActivity(intent, 0) != null;
    }

    /**
     * Whether the activity the intent leads to is enabled (a disabled component resolves to
     * nothing).
     */
    public static boolean isActivityEnabled(Context context, Intent intent) {
        ComponentName component = resolveComponent(context, intent);
        if (component == null) {
            return false;
        }
        int state = context.getPackageManager().getComponentEnabledSetting(component);
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return canStartActivity(context, new Intent().setComponent(component));
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public static boolean isAppForeground(Context context) {
        return isAppForeground(context, context.getPackageName());
    }

    /**
     * Whether the package's process is in the foreground.
     */
    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (packageName.equals(info.processName)) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Whether the activity the intent leads to is the top of the app's most recent task.
     */
    public static boolean isActivityOnTop(Context context, Intent intent) {
        ComponentName component = resolveComponent(context, intent);
        List<ActivityManager.AppTask> tasks = getAppTasks(context);
        if (component == null || tasks.isEmpty()) {
            return false;
        }
        return component.equals(tasks.get(0).getTaskInfo().topActivity);
    }

    public static boolean isActivityInForeground(Context context, Intent intent) {
        return isActivityInForeground(context, intent, context.getPackageName());
    }

    /**
     * Whether the package is in the foreground with the activity of the intent on top.
     */
    public static boolean isActivityInForeground(Context context, Intent intent, String packageName) {
        return isAppForeground(context, packageName) && isActivityOnTop(context, intent);
    }

    /**
     * Whether the activity the intent leads to is the top of one of the app's tasks.
     */
    public static boolean isIntentActivityRunning(Context context, Intent intent) {
        ComponentName component = resolveComponent(context, intent);
        if (component == null) {
            return false;
        }
        for (ActivityManager.AppTask task : getAppTasks(context)) {
            if (component.equals(task.getTaskInfo().topActivity)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isActivityRunning(Context context, Intent intent, String packageName) {
        return isIntentActivityRunning(context, intent);
    }

    /**
     * Activates the card's applet on its secure element, so that it answers at the reader.
     */
    public static boolean activateCard(Context context, CardInfo cardInfo) {
        if (cardInfo == null) {
            return false;
        }
        return cardInfo.getTerminal().activateCard(cardInfo.mAid);
    }

    public static boolean deactivateCard(Context context, CardInfo cardInfo) {
        if (cardInfo == null) {
            return false;
        }
        return cardInfo.getTerminal().deactivateCard(cardInfo.mAid);
    }

    /** Activates a card that stays activated; the result is what the callers keep for it. */
    public static boolean shouldKeepActivated(Context context, CardInfo cardInfo) {
        return activateCard(context, cardInfo);
    }

    public static boolean isKeyActivated(Context context, CardInfo cardInfo) {
        return activateCard(context, cardInfo);
    }

    public static boolean getKeepActivatedState(Context context, CardInfo cardInfo) {
        return activateCard(context, cardInfo);
    }

    public static boolean buildConfigValue(Context context, CardInfo cardInfo) {
        return activateCard(context, cardInfo);
    }

    /** Deactivates the card, so that another one can take the reader. */
    public static boolean isCardEnabled(Context context, CardInfo cardInfo) {
        return deactivateCard(context, cardInfo);
    }

    public static String getDeviceModel(CardInfo cardInfo) {
        return DeviceUtils.getDeviceModel(cardInfo);
    }

    /** The device's id as the servers know it (hashed). */
    public static String getFid(Context context) {
        return DeviceUtils.getHashedDeviceId(context, null);
    }

    public static int getBankCardCount(Context context) throws InvalidTLVException {
        return CardInfoManager.getInstance(context).getBankCardsCount();
    }

    public static int getTrafficCardCount(Context context) throws InvalidTLVException {
        return CardInfoManager.getInstance(context).getIssuedTransCardsCount();
    }

    /**
     * The cards on the device: how many are issued ("key_card_quantity") and whether the device
     * has NFC ("key_support_nfc").
     */
    public static Bundle getCardsStatus(Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("key_card_quantity", CardInfoManager.getInstance(context).getIssuedCardCount());
        bundle.putBoolean("key_support_nfc", AppEnvironment.checkLoggedIn(context));
        return bundle;
    }

    /**
     * The transit cards on the device: how many are issued ("key_card_quantity").
     */
    public static Bundle getTransCardState(Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("key_card_quantity", CardInfoManager.getInstance(context).getIssuedTransCardsCount());
        return bundle;
    }

    private static List<ActivityManager.AppTask> getAppTasks(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = am == null ? null : am.getAppTasks();
        return tasks == null ? java.util.Collections.emptyList() : tasks;
    }

    private static ComponentName resolveComponent(Context context, Intent intent) {
        if (context == null || intent == null) {
            return null;
        }
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return null;
        }
        return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
    }
}
