/*
 * Decides, at quick-swiping start and at boot, whether the app's boot receiver component stays
 * enabled, and may end the process after a boot start. init must run before any instance method,
 * since it sets the application reference that every helper reads. The receiver is enabled only
 * while an RF-card custom time is set. After a boot start, the component state is updated first
 * and the process then exits if no card is found.
 */
package com.miui.dalmedor.util;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.miui.tsmclient.BootReceiver;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.RfCardsCustomTimeManager;

import java.lang.ref.WeakReference;
import com.miui.tsmclient.util.ProcessUtils;
import com.miui.tsmclient.util.AppUtils;

public class BootLogicManager {
    private static final BootLogicManager instance = new BootLogicManager();
    /**
     * Weak, so the application is not kept alive by this singleton. Once cleared, isCustomTimeSet
     * and hasNoCard return false and setAutoBootEnabled does nothing.
     */
    private WeakReference<Application> applicationRef;

    private BootLogicManager() {
    }

    public static BootLogicManager getInstance() {
        return instance;
    }

    public static void init(Application application) {
        log("init(), pid = " + ProcessUtils.getPid(application));
        getInstance().applicationRef = new WeakReference<>(application);
    }

    private boolean isCustomTimeSet() {
        Application application = applicationRef.get();
        if (application != null) {
            return RfCardsCustomTimeManager.getInstance(application).isTimeSet();
        }
        return false;
    }

    private boolean hasNoCard() {
        Application application = applicationRef.get();
        if (application != null) {
            return !CardInfoManager.getInstance(application).hasCard();
        }
        // False when the application is gone, so a boot start never exits the process without a
        // live card lookup.
        return false;
    }

    private static void log(String msg) {
        Logger.debug("BootLogicManager", msg);
    }

    private void setAutoBootEnabled(boolean enabled) {
        log("setAutoBootEnable(" + enabled + ")");
        Application application = applicationRef.get();
        if (application != null) {
            PackageManager packageManager = application.getPackageManager();
            if (packageManager != null) {
                // DONT_KILL_APP keeps the running process alive while its own component state
                // changes.
                packageManager.setComponentEnabledSetting(new ComponentName(application.getPackageName(), BootReceiver.class.getName()),
                        enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                log("set success");
            }
        }
    }

    public void onQuickSwipingOn() {
        log("onQuickSwipingOn()");
        // For example, with no custom time set this disables the boot receiver, so the next boot
        // does not start it.
        setAutoBootEnabled(isCustomTimeSet());
    }

    public void onQuickSwipingServiceStartedByBoot() {
        log("onQuickSwipingServiceStartedByBoot()");
        setAutoBootEnabled(isCustomTimeSet());
        // Runs after the component update so the boot receiver setting is saved even when the
        // process then exits.
        if (hasNoCard()) {
            log("no card in ese, kill process now");
            AppUtils.exitProcess();
        }
    }
}
