/*
 * Reads and updates the secure setting key_simple_card_swipe_switch, and decides whether the
 * simple card swipe can be offered. A value of -1 or a missing entry counts as the default state,
 * and 1 means on. updateSwitchStatus turns the setting on, once, for devices where DeviceUtils
 * reports island support. isSwipeAvailable combines the setting with the foreground app, the
 * keyguard state and a notification permission.
 */
package app.share;

import android.app.KeyguardManager;
import android.content.Context;
import android.provider.Settings;

import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.IntentUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.SettingsHelper;

public class SimpleCardSwipeHelper {

    public static boolean isSwipeAvailable(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) (context.getApplicationContext().getSystemService("keyguard"));
        boolean isAppForeground = IntentUtils.isAppForeground(context, "com.miui.dalmedor");
        boolean isKeyguardLocked = keyguardManager.isKeyguardLocked();
        boolean isSimpleCardSwipeSwitchOpen = isSwitchOpen(context);
        boolean isIslandSupportLocked = AppUtils.getMetaDataBoolean(context, "miui.systemui.plugin", "miui.systemui.plugin.nfc_dynamic", false);
        Logger.log("isSimpleCardSwipeAvailable isAppForeground:" + isAppForeground + ", isKeyguardLocked:" + isKeyguardLocked + ", isIslandSupportLocked:" + isIslandSupportLocked + ", isSimpleCardSwipeSwitchOpen:" + isSimpleCardSwipeSwitchOpen);
        // All three must hold: this app is not in the foreground, the keyguard is unlocked or the
        // systemui plugin metadata flag is true, and the switch is 1. For example, a locked screen
        // with the flag false gives false before the permission is checked.
        if (!isAppForeground && (!isKeyguardLocked || isIslandSupportLocked) && isSimpleCardSwipeSwitchOpen) {
            boolean hasPermission = DeviceUtils.hasFocusNotificationPermission(context);
            Logger.log("isSimpleCardSwipeAvailable hasFocusNotificationPermission:" + hasPermission);
            return hasPermission;
        } else {
            return false;
        }
    }

    public static boolean isSwitchDefaultOn(Context context) {
        try {
            return SettingsHelper.getSecureInt(context, "key_simple_card_swipe_switch") == -1;
        } catch (Settings.SettingNotFoundException e) {
            Logger.logError("isSimpleCardSwipeSwitchOpen failed", e);
            // A missing setting counts as default, so updateSwitchStatus may still turn it on.
            return true;
        }
    }

    public static boolean isSwitchOpen(Context context) {
        try {
            return SettingsHelper.getSecureInt(context, "key_simple_card_swipe_switch") == 1;
        } catch (Settings.SettingNotFoundException e) {
            Logger.logError("isSimpleCardSwipeSwitchOpen failed", e);
            return false;
        }
    }

    public static void setSwitch(Context context, int value) {
        SettingsHelper.putSecureInt(context, "key_simple_card_swipe_switch", value);
    }

    public static void updateSwitchStatus(Context context) {
        // Any value other than -1 already stored, including 0, is kept unchanged.
        if (!isSwitchDefaultOn(context)) {
            Logger.log("updateSimpleCardSwipeSwitchStatus already set");
            return;
        }

        boolean isSupportIsland = DeviceUtils.isIslandSupported();
        Logger.log("updateSimpleCardSwipeSwitchStatus isSupportIsland:" + isSupportIsland);
        if (!isSupportIsland) {
            return;
        }
        setSwitch(context, 1);
    }
}
