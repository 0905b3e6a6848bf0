/*
 * Asks the launcher to pin home-screen shortcuts for three card types, checks whether one is
 * pinned, and asks the home app to remove it. Each ShortcutType maps to a fixed id, a label
 * resource name, an icon and intent extras, and every shortcut opens DoubleClickActivity.
 * createShortcut reports a status code instead of throwing: 0 when the pin request is accepted, 1
 * when pinning is unsupported or fails, and 2 when throttled. The static lastRequestTime, shared
 * across calls, drives the throttle.
 */
package com.miui.dalmedor.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;

import androidx.annotation.RequiresApi;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardGroupType;

import java.util.List;

public class ShortcutUtils {
    private static long lastRequestTime = 0;

    public enum ShortcutType {
        TRANSIT, MIPAY, MIFARE_CARD
    }

    /**
     * The intent names its component explicitly. TRANSIT marks the launch with an event_source
     * extra, and the other two pass the id of their card group.
     */
    private static Intent buildIntent(ShortcutType shortcutType) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.setComponent(new ComponentName("com.miui.dalmedor", "com.miui.dalmedor.ui.quick.DoubleClickActivity"));
        switch (shortcutType) {
            case TRANSIT:
                intent.putExtra("event_source", "shortcut_of_trans_card");
                break;
            case MIPAY:
                intent.putExtra("card_group_id", CardGroupType.BANKCARD.getId());
                break;
            case MIFARE_CARD:
                intent.putExtra("card_group_id", CardGroupType.MIFARECARD.getId());
                break;
            default:
                break;
        }
        return intent;
    }

    public static int createShortcut(Context context, ShortcutType shortcutType) {
        try {
            if (!isFeatureEnabled()) {
                return 1;
            }
            long currentTimeMillis = System.currentTimeMillis();
            // A call within 800 ms of the last one that passed this check returns 2. The time is
            // stored before the support check, so a request later refused still starts a new
            // window. With 1000 stored, a call at 1500 gets 2 and one at 1800 proceeds.
            if (currentTimeMillis - lastRequestTime < 800) {
                return 2;
            }
            lastRequestTime = currentTimeMillis;
            ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
            if (!shortcutManager.isRequestPinShortcutSupported()) {
                return 1;
            }
            // The label is looked up by its full "package:type/name" string, so getIdentifier
            // needs no type or package. A false result from requestPinShortcut maps to 1, and with
            // a null callback no confirmation is delivered.
            if (shortcutManager.requestPinShortcut(new ShortcutInfo.Builder(context, getShortcutId(shortcutType)).setIcon(Icon.createWithResource(context, getIconRes(shortcutType))).setIntent(buildIntent(shortcutType)).setShortLabel(context.getString(context.getResources().getIdentifier(getShortLabel(shortcutType), null, null))).build(), null)) {
                return 0;
            }
            return 1;
        } catch (Exception e) {
            // Any exception, such as a null ShortcutManager, is logged and reported as 1.
            Logger.error("createShortcut failed with an exception", e);
            return 1;
        }
    }

    /**
     * The same id is used to pin the shortcut, to find it in the pinned list and in the removal
     * broadcast, so it must stay stable across releases.
     */
    private static String getShortcutId(ShortcutType shortcutType) {
        switch (shortcutType) {
            case TRANSIT:
                return "com.miui.dalmedor.shortcut.transit";
            case MIPAY:
                return "com.miui.dalmedor.shortcut.mipay";
            case MIFARE_CARD:
                return "com.miui.dalmedor.shortcut.mifarecard";
            default:
                return "";
        }
    }

    private static String getShortLabel(ShortcutType shortcutType) {
        switch (shortcutType) {
            case TRANSIT:
                return "com.miui.dalmedor:string/shortcut_short_label_transit";
            case MIPAY:
                return "com.miui.dalmedor:string/shortcut_short_label_mipay";
            case MIFARE_CARD:
                return "com.miui.dalmedor:string/shortcut_short_label_mifare_card";
            default:
                return "";
        }
    }

    private static int getIconRes(ShortcutType shortcutType) {
        switch (shortcutType) {
            case TRANSIT:
                return R.drawable.shortcut_transit_icon;
            case MIPAY:
                return R.drawable.shortcut_mipay_icon;
            case MIFARE_CARD:
                return R.drawable.shortcut_mifare_card_icon;
            default:
                return -1;
        }
    }

    private static boolean isFeatureEnabled() {
        // Always true, so every guard on it passes.
        return true;
    }

    @RequiresApi(api = 26)
    private static boolean isInPinnedShortcutsList(Context context, ShortcutType shortcutType) {
        try {
            List<ShortcutInfo> pinnedShortcuts = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
            if (pinnedShortcuts != null && !pinnedShortcuts.isEmpty()) {
                for (ShortcutInfo shortcutInfo : pinnedShortcuts) {
                    String id = shortcutInfo.getId();
                    if (id != null && id.equals(getShortcutId(shortcutType))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.warn("isInPinnedShortcutsList failed with an exception" + e);
        }
        return false;
    }

    public static boolean isPinShortcutSupported(Context context) {
        if (isFeatureEnabled()) {
            return context.getSystemService(ShortcutManager.class).isRequestPinShortcutSupported();
        }
        return false;
    }

    public static boolean isShortcutPinned(Context context, ShortcutType shortcutType) {
        return isFeatureEnabled() && isInPinnedShortcutsList(context, shortcutType);
    }

    public static boolean removeShortcut(Context context, ShortcutType shortcutType) {
        try {
            // The broadcast is sent only for a shortcut currently pinned. True means the broadcast
            // to the home app package went out, not that the launcher removed the shortcut.
            if (!isFeatureEnabled() || !isInPinnedShortcutsList(context, shortcutType)) {
                return false;
            }
            Logger.debug("uninstall pinnedList shortcut");
            Intent intent = new Intent("com.miui.home.launcher.action.UNINSTALL_SHORTCUT");
            intent.putExtra("shortcut_id", getShortcutId(shortcutType));
            intent.setPackage(DeviceUtils.getHomeAppPackage());
            context.sendBroadcast(intent);
            return true;
        } catch (Exception e) {
            Logger.error("removeShortcut failed with an exception", e);
            return false;
        }
    }
}
