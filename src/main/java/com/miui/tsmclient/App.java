/*
 * Application class that gates startup and splits work by process. onCreate quits at once on an
 * unprovisioned device. Otherwise, in the process named after the package, it reads the auth
 * setting, installs lifecycle trackers, and starts push, tracking, image loading and density
 * support. It then branches on login: logged in starts geofencing, BLE, the daemon, UWB-driven
 * scanning and swipe helpers, while logged out disables every component in disabledComponents once
 * per app version. Any other process only sends a wake-up broadcast when logged in. AppEnvironment
 * is initialized in attachBaseContext, before onCreate reads login or feature state.
 */
package com.miui.tsmclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import tracking.OneTrackHelper;

import apdu.ApduAssertHelper;

import app.entrance.EntranceManager;

import app.push.PushManager;

import app.share.SimpleCardSwipeHelper;

import cn.gov.gallador.dcep.semanager.SeSdkService;

import com.bumptech.glide.Glide;
import com.miui.tsmclient.apduassert.ApduAsserter;
import com.miui.dalmedor.GNSSModeChangeReceiver;
import com.miui.dalmedor.TravelNotificationReceiver;
import com.miui.dalmedor.broadcast.BLECarKeyEventBroadcast;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.ese2.worker.CAIWorker;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.model.DaemonStarter;
import com.miui.dalmedor.service.AutoRechargeService;
import com.miui.dalmedor.service.BLEScanService;
import com.miui.dalmedor.service.DKFRequestService;
import com.miui.dalmedor.service.DKFService;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.service.FetchConfigService;
import com.miui.dalmedor.service.MiTsmCleanSeService;
import com.miui.dalmedor.service.NfcEventMonitorService;
import com.miui.tsmclient.service.NfcStateService;
import com.miui.dalmedor.service.QuickSwipingCardByTimeService;
import com.miui.tsmclient.service.SEInteractionService;
import com.miui.dalmedor.ui.AppletUpgradeBulletinActivity;
import com.miui.dalmedor.ui.CardHolderAndroidVEntranceActivity;
import com.miui.dalmedor.ui.CardHolderEntranceActivity;
import com.miui.dalmedor.ui.CardIntroActivity;
import com.miui.dalmedor.ui.CardListActivity;
import com.miui.tsmclient.ui.GiftCardActivity;
import com.miui.dalmedor.ui.IssuedTransCardListActivity;
import com.miui.dalmedor.ui.MifareCardListActivity;
import com.miui.dalmedor.ui.NewMifareCardActivity;
import com.miui.dalmedor.ui.RechargeActivity;
import com.miui.tsmclient.ui.TransitEntryActivity;
import com.miui.dalmedor.ui.account.AccountCardsEntryActivity;
import com.miui.tsmclient.ui.cache.CacheLoaderActivity;
import com.miui.tsmclient.ui.clean.CleanSeCardActivity;
import com.miui.tsmclient.ui.evreza.CarKeyConfirmSharingActivity;
import com.miui.tsmclient.ui.evreza.CarKeyInputNameActivity;
import com.miui.dalmedor.ui.evreza.CarKeyListActivity;
import com.miui.dalmedor.ui.evreza.CarKeySharingActivity;
import com.miui.tsmclient.ui.door.DoorCardActionIssueActivity;
import com.miui.dalmedor.ui.door.DoorCardSelectActivity;
import com.miui.tsmclient.ui.nfc.NfcReadCardActivity;
import com.miui.dalmedor.ui.privacy.PrivacyDialogActivity;
import com.miui.dalmedor.ui.settings.WifiPerceptionPickCardHelper;
import com.miui.dalmedor.util.ActivityFutureTracker;
import com.miui.tsmclient.util.ActivityLifecycleTracker;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.util.AppUtils;
import com.miui.dalmedor.util.BleManager;
import com.miui.dalmedor.util.BootLogicManager;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.tsmclient.util.GlideMemoryTrimmer;
import com.miui.dalmedor.util.IntentSendUtils;
import com.miui.tsmclient.util.LaunchGuard;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.MiPayStatusEventManager;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclient.util.ProcessUtils;
import com.miui.dalmedor.util.SettingsHelper;
import com.miui.dalmedor.util.ViewUtils;
import com.miui.dalmedor.uwb.TsmUwbManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

import miuix.app.Application;
import miuix.autodensity.AutoDensityConfig;
import miuix.autodensity.DensityAdaptable;

public class App extends Application implements DensityAdaptable {
    /**
     * Components that the logged-out path switches off. Every entry maps to false, which
     * applyComponentEnabledSettings turns into COMPONENT_ENABLED_STATE_DISABLED. The GNSS receiver
     * listed here is set again by applyGnssModeReceiver on the logged-in path.
     */
    private static final Map<String, Boolean> disabledComponents = new HashMap<>();
    /**
     * Handed to ViewUtils.setFullScreenInSplitMode in every process; all entries are true.
     */
    private static final Map<String, Boolean> enabledComponents = new HashMap<>();

    static {
        disabledComponents.put(DaemonService.class.getName(), false);
        disabledComponents.put(NfcEventMonitorService.class.getName(), false);
        disabledComponents.put(FetchConfigService.class.getName(), false);
        disabledComponents.put(SEInteractionService.class.getName(), false);
        disabledComponents.put(QuickSwipingCardByTimeService.class.getName(), false);
        disabledComponents.put(SeSdkService.class.getName(), false);
        disabledComponents.put(DKFService.class.getName(), false);
        disabledComponents.put(DKFRequestService.class.getName(), false);
        disabledComponents.put(AutoRechargeService.class.getName(), false);
        disabledComponents.put(MiTsmCleanSeService.class.getName(), false);
        disabledComponents.put(NfcStateService.class.getName(), false);
        disabledComponents.put(NfcStateReceiver.class.getName(), false);
        disabledComponents.put(BLEScanService.class.getName(), false);
        disabledComponents.put(BLECarKeyEventBroadcast.class.getName(), false);
        disabledComponents.put(TravelNotificationReceiver.class.getName(), false);
        disabledComponents.put(BootReceiver.class.getName(), false);
        disabledComponents.put(CarKeyListActivity.class.getName(), false);
        disabledComponents.put(CarKeySharingActivity.class.getName(), false);
        disabledComponents.put(MifareCardListActivity.class.getName(), false);
        disabledComponents.put(CardIntroActivity.class.getName(), false);
        disabledComponents.put(NewMifareCardActivity.class.getName(), false);
        disabledComponents.put(RechargeActivity.class.getName(), false);
        disabledComponents.put(IssuedTransCardListActivity.class.getName(), false);
        disabledComponents.put(GiftCardActivity.class.getName(), false);
        disabledComponents.put(CardHolderEntranceActivity.class.getName(), false);
        disabledComponents.put(AccountCardsEntryActivity.class.getName(), false);
        disabledComponents.put(DoorCardActionIssueActivity.class.getName(), false);
        disabledComponents.put(CarKeyConfirmSharingActivity.class.getName(), false);
        disabledComponents.put(CarKeyInputNameActivity.class.getName(), false);
        disabledComponents.put(TransitEntryActivity.class.getName(), false);
        disabledComponents.put(CleanSeCardActivity.class.getName(), false);
        disabledComponents.put(DoorCardSelectActivity.class.getName(), false);
        disabledComponents.put(CardListActivity.class.getName(), false);
        disabledComponents.put(NfcReadCardActivity.class.getName(), false);
        disabledComponents.put(AppletUpgradeBulletinActivity.class.getName(), false);
        disabledComponents.put(GNSSModeChangeReceiver.class.getName(), false);

        //for support split mode feature
        enabledComponents.put(CacheLoaderActivity.class.getName(), true);
        enabledComponents.put(PrivacyDialogActivity.class.getName(), true);
        enabledComponents.put(CardHolderAndroidVEntranceActivity.class.getName(), true);
    }

    private void applyGnssModeReceiver() {
        // The receiver is enabled when DeviceUtils.isSupportBdLocation is true and disabled
        // otherwise, on every logged-in main-process start.
        AppUtils.setComponentEnabled(this,
                GNSSModeChangeReceiver.class.getName(), DeviceUtils.isSupportBdLocation());
    }

    private void applyComponentEnabledSettings() {
        Logger.info("app setComponentEnabledSetting");
        // 版本号未变化时无需重复设置 Component Enabled Setting
        int lastVersionCode = PreferenceUtils.getInt(this, "component_enabled_setting_version_code", 0);
        int thisVersionCode = DeviceUtils.getAppVersionCode(this);
        // A stored code of 0, the default, differs from any real version, so the first run applies
        // the settings. Example: stored 0 and current 1234 disables every listed component and
        // stores 1234. The next launch with 1234 returns here.
        if (CollectionUtils.isMapEmpty(disabledComponents) || lastVersionCode == thisVersionCode) {
            Logger.info("app setComponentEnabledSetting componentEnabledMap is null or same version code");
            return;
        }

        PackageManager pm = getPackageManager();
        if (pm != null) {
            String pkgName = getPackageName();
            for (Map.Entry<String, Boolean> entry : disabledComponents.entrySet()) {
                String componentName = entry.getKey();
                Boolean enabled = entry.getValue();
                ComponentName cn = new ComponentName(pkgName, componentName);
                // Every current entry is false, so each resolves to DISABLED. DONT_KILL_APP keeps
                // the running process alive while the state changes.
                int enabledSetting = enabled ?
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                pm.setComponentEnabledSetting(cn, enabledSetting, PackageManager.DONT_KILL_APP);
            }
            // This is stored only after the loop and only when a PackageManager was found, so a
            // pass that could not run is retried on the next launch.
            PreferenceUtils.putInt(this, "component_enabled_setting_version_code", thisVersionCode);
        }
    }

    private void updateAuthService() {
        try {
            // If the lookup throws SettingNotFoundException, the catch below only logs, and
            // AppEnvironment keeps its earlier preview and feature values.
            int auth_setting = SettingsHelper.getSecureInt(this, "TSM_AUTH_SERVICE");
            // Values 6, 5 and 4 each become the feature level; only 6 turns preview mode on. Any
            // other value changes nothing.
            if (auth_setting == 6) {
                AppEnvironment.setPreviewMode(true);
                AppEnvironment.setFeatureLevel(auth_setting);
            } else if (auth_setting == 5) {
                AppEnvironment.setPreviewMode(false);
                AppEnvironment.setFeatureLevel(auth_setting);
            } else if (auth_setting == 4) {
                AppEnvironment.setPreviewMode(false);
                AppEnvironment.setFeatureLevel(auth_setting);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.info("updateAuthService SettingNotFoundException");
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the AppEnvironment login checks there see initialized state.
        AppEnvironment.init(this);
    }

    @Override
    public boolean shouldAdaptAutoDensity() {
        // Always true, opting the app into miuix auto density. AutoDensityConfig.init on the
        // main-process path of onCreate sets it up.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        boolean isProvisioned = AppUtils.isDeviceProvisioned(this);
        Logger.info("DalmeDor App onCreate isProvisioned:" + isProvisioned);
        // The return stops the rest of onCreate in case exitProcess returns.
        if (!isProvisioned) {
            AppUtils.exitProcess();
            return;
        }
        // These two steps run in every process, before the process name is checked.
        BootLogicManager.init(this);
        ViewUtils.setFullScreenInSplitMode(getApplicationContext(), enabledComponents);
        String processName = ProcessUtils.getProcessName(this);
        long start = System.currentTimeMillis();
        Logger.info("DalmeDor App onCreate processName:" + processName + " pkgName:" + getPackageName() + " startTime:" + start);
        // An empty process name, or any name other than the package name, takes the
        // secondary-process path.
        if (!TextUtils.isEmpty(processName) && processName.equals(getPackageName())) {
            updateAuthService();
            // register ActivityLifecycleTracker at application onCreate
            ActivityLifecycleTracker.getInstance().register(this);
            ActivityFutureTracker.getInstance().register(this);
            GlideMemoryTrimmer.getInstance().init(this);
            LaunchGuard.install(this);
            // These two calls and Glide.with below run only to create the instances early; their
            // return values are discarded.
            CardInfoManager.getInstance(getApplicationContext());
            EntranceManager.getInstance(getApplicationContext());
            PushManager.getInstance().registerPushDefault(getApplicationContext());
            OneTrackHelper.init(getApplicationContext(), OneTrackHelper.TrackMode.APP);
            MiPayStatusEventManager.getInstance(getApplicationContext()).register();
            Glide.with(getApplicationContext());
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
            AutoDensityConfig.init(this);
            // Login state comes from AppEnvironment, which attachBaseContext has already
            // initialized.
            if (AppEnvironment.isLoggedIn()) {
                applyGnssModeReceiver();
                // The permission check comes first, so shouldLoadFences is consulted only when
                // fine location is granted. Both must hold before fences are initialized.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                        GeoFencingClient.getInstance().shouldLoadFences()) {
                    Logger.info("DalmeDor App onCreate has ACCESS_FINE_LOCATION");
                    GeoFencingClient.getInstance().init();
                }
                ApduAssertHelper.register(new ApduAsserter());
                BleManager.getInstance(getApplicationContext());
                new DaemonStarter(this).startDaemonService();
                // The always-on BLE scan action is started only when UWB reports ready.
                if (TsmUwbManager.isUwbReady(this)) {
                    BLEScanService.startAction(this, "action_from_geo_to_ble_always");
                }
                WifiPerceptionPickCardHelper.Companion.start();
                SimpleCardSwipeHelper.updateSwitchStatus(this);
                CAIWorker.enqueueIfSupported(this);
            } else {
                // Logged-out path; because of the version check, disabling runs at most once per
                // version code.
                applyComponentEnabledSettings();
            }
        } else {
            if (AppEnvironment.isLoggedIn()) {
                Intent wakeUpIntent = new Intent("com.miui.tsmclient.action.WAKE_UP_DAEMON");
                // Setting the package makes the wake-up explicit, so only that package receives
                // it.
                wakeUpIntent.setPackage("com.miui.tsmclient");
                IntentSendUtils.sendBroadcastSafely(this, wakeUpIntent);
            }
        }
        // The measured interval starts at the process-name lookup, so the provisioning check and
        // BootLogicManager.init are not included.
        long end = System.currentTimeMillis();
        Logger.info("DalmeDor App onCreate interval time:" + (end - start));
    }
}
