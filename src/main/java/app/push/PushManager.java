/*
 * Singleton that keeps the push client's registration, aliases and user accounts in step with the
 * signed-in account. registerPushDefault registers only when the account helper finds an account
 * and the call runs in the app's main process. updatePushSettings then works out the wanted user
 * accounts and aliases, removes registered ones not wanted, adds the new ones, and sets an all-day
 * accept window when any alias exists. A missing or invalid account, or a failed identifier
 * lookup, yields a null list, which clears every registered alias or user account.
 */
package app.push;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.CollectionUtils;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.Logger;
import com.miui.tsmclientsdk.BaseTokenFragment;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import account.AccountManagerHelper;
import auth.Account2;
import auth.AccountManager;

public class PushManager {

    private static final String AID_APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String AID_APP_KEY = "YOUR_MIPUSH_APP_KEY";

    /**
     * Built once in the private constructor; used only to require an account before registering.
     */
    private AccountManagerHelper accountHelper;

    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile PushManager instance;

    private PushManager() {
        accountHelper = new AccountManagerHelper();
    }

    public static PushManager getInstance() {
        // The outer check skips locking once created; the inner one, under the class lock, stops
        // two threads that both saw null from each building an instance.
        if(instance == null) {
            synchronized (PushManager.class) {
                if(instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null for a missing or invalid account and when the CPLC lookup fails, which makes
     * setAliases drop all aliases; otherwise returns two aliases, the user id joined to an
     * identifier and the identifier alone.
     */
    private List<String> getAliases(Context context) {
        Account2 account = AccountManager.getInstance().getAccount(context);
        if ((account == null) || (!account.isValid())) {
            return null;
        }
        List<String> aliases = new ArrayList();
        String userId = account.getUserId();
        if (AppEnvironment.isLoggedIn()) {
            String cplcData;
            try {
                // Blocks up to 2000 ms for the token fragment's result; a timeout or any other
                // exception is logged and aborts alias building.
                Bundle bundle = BaseTokenFragment.getInstance().getCplcData(context)
                        .getResult(2000L, TimeUnit.MILLISECONDS);
                cplcData = bundle.getString("key_cplc_data");
            } catch (Exception e) {
                Logger.error("failed to get alias", e);
                return null;
            }
            // E.g. user id 42 and identifier X give aliases 42-X and X.
            aliases.add(userId + '-' + cplcData);
            aliases.add(cplcData);
        } else {
            // When not logged in, a hashed device id, computed with a CardInfo built from a fixed
            // name, takes the place of the CPLC data.
            String hashedDeviceId = DeviceUtils.getHashedDeviceId(context, new CardInfo("DUMMY"));
            aliases.add(userId + '-' + hashedDeviceId);
            aliases.add(hashedDeviceId);
        }
        return aliases;
    }

    /**
     * Returns null for a missing or invalid account, and an empty list when not logged in; both
     * make setUserAccounts clear all registered user accounts.
     */
    private List<String> getAccountNames(Context ctx) {
        Account2 account = AccountManager.getInstance().getAccount(ctx);
        if (account == null || !account.isValid()) {
            return null;
        }
        List<String> userAccounts = new ArrayList();
        String userAccount = account.getUserId();
        if (AppEnvironment.isLoggedIn()) {
            userAccounts.add(userAccount);
        }
        return userAccounts;
    }

    private void registerPush(Context context, String appId, String appKey) {
        // The account check runs first, so without an account nothing registers even in the main
        // process.
        if (this.accountHelper.getXiaomiAccount(context) == null) {
            Logger.warn("failed to register push because of no xiaomi account");
            return;
        }
        // Calls from other processes of the app do nothing.
        if (isMainProcess(context)) {
            Logger.debug("register push");
            MiPushClient.registerPush(context, appId, appKey);
        }
    }

    private void setAliases(Context context, List<String> aliases) {
        if (context == null) {
            return;
        }
        // Unwanted aliases are removed before new ones are set, so a null or empty list ends with
        // no aliases registered.
        unsetOtherAliases(context, aliases);
        if (CollectionUtils.isListEmpty(aliases)) {
            return;
        }
        for (String alias : aliases) {
            if (!TextUtils.isEmpty(alias)) {
                // Only the first two characters are logged, the rest masked.
                Logger.debug("setAlias alias = " + alias.substring(0, 2) + "**");
                MiPushClient.setAlias(context, alias, null);
            }
        }
    }

    private void setUserAccounts(Context context, List<String> userAccounts) {
        if (context == null) {
            return;
        }
        // Registered accounts outside the list are removed first; a null or empty list removes
        // them all.
        unsetOtherUserAccounts(context, userAccounts);
        if (CollectionUtils.isListEmpty(userAccounts)) {
            return;
        }
        for (String userAccount : userAccounts) {
            if (!TextUtils.isEmpty(userAccount)) {
                Logger.info("setUserAccount userAccount = " + userAccount);
                MiPushClient.setUserAccount(context, userAccount, null);
            }
        }
    }

    private boolean isMainProcess(Context context) {
        // The main process is a running-process entry with this pid whose name equals the package
        // name; a null process list counts as not main.
        ActivityManager am = (ActivityManager) context.getSystemService("activity");
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos == null) {
            return false;
        }
        String mainProcessName = context.getPackageName();
        int myPid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if ((info != null) && (info.pid == myPid) && (mainProcessName.equals(info.processName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes each non-empty alias the push client reports as registered.
     */
    private void unsetAllAliases(Context context) {
        if (context == null) {
            return;
        }
        List<String> alias = MiPushClient.getAllAlias(context);
        for (String a : alias) {
            if (!TextUtils.isEmpty(a)) {
                Logger.debug("unsetOtherAlias alias = " + a.substring(0, 2) + "**");
                MiPushClient.unsetAlias(context, a, null);
            }
        }
    }

    /**
     * Removes each non-empty user account the push client reports as registered.
     */
    private void unsetAllUserAccounts(Context context) {
        if (context == null) {
            return;
        }
        List<String> userAccount = MiPushClient.getAllUserAccount(context);
        for (String ua : userAccount) {
            if (!TextUtils.isEmpty(ua)) {
                MiPushClient.unsetUserAccount(context, ua, null);
            }
        }
    }

    /**
     * A null or empty wanted list delegates to removing all; otherwise only registered accounts
     * missing from the list are removed and matches stay registered.
     */
    private void unsetOtherUserAccounts(Context context, List<String> userAccounts) {
        if (CollectionUtils.isListEmpty(userAccounts)) {
            unsetAllUserAccounts(context);
        } else {
            if (context == null) {
                return;
            }
            List<String> currentUserAccounts = MiPushClient.getAllUserAccount(context);
            for (String ua : currentUserAccounts) {
                if ((!TextUtils.isEmpty(ua)) && (!userAccounts.contains(ua))) {
                    MiPushClient.unsetUserAccount(context, ua, null);
                }
            }
        }
    }

    /**
     * Same rule as for user accounts: null or empty removes all, otherwise only aliases absent
     * from the wanted list are removed.
     */
    private void unsetOtherAliases(Context context, List<String> aliases) {
        if (CollectionUtils.isListEmpty(aliases)) {
            unsetAllAliases(context);
        } else {
            if (context == null) {
                return;
            }
            List<String> currentAliases = MiPushClient.getAllAlias(context);
            for (String a : currentAliases) {
                if ((!TextUtils.isEmpty(a)) && (!aliases.contains(a))) {
                    Logger.debug("unsetOtherAlias alias = " + a.substring(0, 2) + "**");
                    MiPushClient.unsetAlias(context, a, null);
                }
            }
        }
    }

    public void registerPushDefault(Context context) {
        // Registers with the class's fixed app id and key.
        registerPush(context, AID_APP_ID, AID_APP_KEY);
    }

    public void updatePushSettings(Context context) {
        if (context == null) {
            return;
        }
        // User accounts are synced before aliases; each list comes from its own account lookup.
        setUserAccounts(context, getAccountNames(context));

        List<String> aliases = getAliases(context);
        setAliases(context, aliases);
        // The accept window is set only when at least one alias was computed.
        if (CollectionUtils.isListEmpty(aliases)) {
            return;
        }

        // Accepts messages from 00:00 to 23:59, the whole day.
        MiPushClient.setAcceptTime(context, 0, 0, 23, 59, null);
    }

    public void unregisterPush(Context context) {
        // As with registration, only the main process unregisters.
        if (isMainProcess(context)) {
            MiPushClient.unregisterPush(context);
        }
    }



}
