/*
 * Registers this app with MiPushClient under one of two app id/key pairs, unregisters it, and
 * binds a push alias and a daily delivery window for the signed-in account. Registration needs the
 * GET_ACCOUNTS permission and an existing account. Both registration and unregistration act only
 * when shouldInit finds the caller in the app's main process. setDefaultAliasAndAcceptTime builds
 * an alias from the account's user id plus either the CPLC or a device id, removes every other
 * alias, then sets the new one. A single lazily created instance holds the account manager that
 * every method uses.
 */
package com.miui.tsmclient.push;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.miui.tsmclient.account.AccountInfo;
import com.miui.tsmclient.account.TSMAccountManager;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.tsmclient.util.EnvironmentConfig;
import com.miui.dalmedor.util.LogUtils;
import com.miui.tsmclientsdk.MiTsmManager;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class PushManager {
    /**
     * Window passed to setAcceptTime: messages are accepted from START_HOUR:START_MIN to
     * END_HOUR:END_MIN, that is 08:00 to 23:00.
     */
    private static final int START_HOUR = 8;
    private static final int START_MIN = 0;
    private static final int END_HOUR = 23;
    private static final int END_MIN = 0;
    private TSMAccountManager mTsmAccountManager;

    /**
     * Volatile so that the double-checked lock in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile PushManager sInstance = null;

    public static PushManager getInstance() {
        // The first test skips the lock once the instance exists. The second, inside the lock,
        // makes sure that two threads racing past the first test create only one instance.
        if (sInstance == null) {
            synchronized (PushManager.class) {
                if (sInstance == null) {
                    sInstance = new PushManager();
                }
            }
        }
        return sInstance;
    }

    private PushManager() {
        mTsmAccountManager = new TSMAccountManager();
    }

    public void registerPushForTsm(Context context) {
        registerPush(context, "YOUR_TSM_PUSH_APP_ID", "YOUR_TSM_PUSH_APP_KEY");
    }

    public void registerPushForNP(Context context) {
        registerPush(context, "YOUR_NFC_PAY_PUSH_APP_ID", "YOUR_NFC_PAY_PUSH_APP_KEY");
    }

    private void registerPush(Context context, String appId,  String appKey) {
        // Without the permission, registration is skipped silently, with no log entry.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (mTsmAccountManager.getAccount(context) == null) {
            LogUtils.v("failed to register push because of no xiaomi account");
            return;
        }
        // shouldInit is false in any process other than the main one, so registration runs once
        // per app rather than once per process.
        if (shouldInit(context)){
            LogUtils.d("register push");
            MiPushClient.registerPush(context, appId, appKey);
        }
    }

    public void unregisterPush(Context context) {
        if (shouldInit(context)) {
            MiPushClient.unregisterPush(context);
        }
    }

    public void setDefaultAliasAndAcceptTime(Context context) {
        if (context == null) {
            return;
        }
        // A null alias (no valid account, or a failed CPLC lookup) is still passed to setAlias,
        // which then removes every existing alias. The accept window is set only when an alias
        // exists.
        String alias = getDefaultAlias(context);
        setAlias(context, alias);
        if (!TextUtils.isEmpty(alias)) {
            MiPushClient.setAcceptTime(context, START_HOUR, START_MIN,
                    END_HOUR, END_MIN, null);
        }
    }

    /**
     * alias = user id + "-" + CPLC, or user id + "-" + device id without NFC
     */
    private String getDefaultAlias(Context context) {
        AccountInfo accountInfo = mTsmAccountManager.loadAccountInfo(context);
        if (accountInfo == null || !accountInfo.isValid()) {
            return null;
        }
        String account = accountInfo.getUserId();
        if (EnvironmentConfig.isSupportNfc()) {
            try {
                // Blocks the caller for up to 2000 ms waiting for the CPLC. A timeout or any other
                // exception gives a null alias; it does not fall back to the device id.
                Bundle result = MiTsmManager.getInstance().getCPLC(context)
                        .getResult(2000L, TimeUnit.MILLISECONDS);
                String cplcStr = result.getString("key_cplc_data");
                return account + "-" + cplcStr;
            } catch (Exception e) {
                LogUtils.e("failed to get alias", e);
                return null;
            }
        } else {
            return account + "-" + DeviceUtils.getDeviceId(context, new CardInfo("DUMMY"));
        }
    }

    private void setAlias(Context context, String newAlias) {
        if (context == null) {
            return;
        }
        // Other aliases are removed first, so at most the new alias stays bound. An empty alias
        // removes all of them.
        unsetOtherAlias(context, newAlias);

        if (!TextUtils.isEmpty(newAlias)) {
            // Only the last two characters reach the log; for example, alias "123-ABCD" is logged
            // as "**CD".
            String secretAlias = newAlias
                    .substring(newAlias.length() - 2, newAlias.length());
            LogUtils.d("setAlias alias = **" + secretAlias);
            MiPushClient.setAlias(context, newAlias, null);
        }
    }

    private void unsetOtherAlias(Context context, String psamId) {
        if (TextUtils.isEmpty(psamId)) {
            unsetAllAlias(context);
        } else {
            if (context == null) {
                return;
            }
            // Every non-empty alias except psamId is unset. The one equal to the new alias is
            // kept, so setAlias re-sets an alias that is already bound.
            List<String> aliasList = MiPushClient.getAllAlias(context);
            for (String alias : aliasList) {
                if (!TextUtils.isEmpty(alias)
                        && !TextUtils.equals(alias, psamId)) {
                    String secretAlias = alias.substring(alias.length() - 2,
                            alias.length());
                    LogUtils.d("unsetOtherAlias alias = **" + secretAlias);
                    MiPushClient.unsetAlias(context, alias, null);
                }
            }
        }
    }

    private void unsetAllAlias(Context context) {
        if (context == null) {
            return;
        }
        for (String alias : MiPushClient.getAllAlias(context)) {
            if (!TextUtils.isEmpty(alias)) {
                String secretAlias = alias.substring(alias.length() - 2,
                        alias.length());
                LogUtils.d("unsetAllAlias alias = **" + secretAlias);
                MiPushClient.unsetAlias(context, alias, null);
            }
        }
    }

    /**
     * Returns true only when the current pid appears in the running-process list under a process
     * name equal to the package name, which is Android's default name for an app's main process. A
     * null process list or no match gives false.
     */
    private boolean shouldInit(Context context) {
        boolean result = false;
        ActivityManager activityManager = ((ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE));
        List<RunningAppProcessInfo> runningAppProcesses = activityManager
                .getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (RunningAppProcessInfo info : runningAppProcesses) {
            if (info == null) {
                continue;
            }
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
