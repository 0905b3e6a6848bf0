/*
 * Reacts to the login-accounts-changed broadcast by branching on its update type. Type 1 saves a
 * hash of the account name, then clears the tsm-auth account, business types, push registration,
 * card info, two caches, a whitelist and other preferences, and tells the daemon. Type 2
 * reschedules the status event, drops RUUBYPAY card data when the stored account hash reports a
 * change, re-records privacy status, binds tracking to the account name and registers push. Every
 * broadcast with this action, whatever its type, ends by clearing the underage verification key.
 */
package com.miui.tsmclient;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import tracking.OneTrackHelper;

import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.service.DaemonService;
import com.miui.dalmedor.util.AccountHashHelper;
import com.miui.dalmedor.util.ConfigManager;
import com.miui.dalmedor.util.Logger;
import com.miui.dalmedor.util.MiPayStatusEventManager;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.dalmedor.worker.UploadPrivacyStatusWorker;
import com.miui.dalmedor.util.PrefUtils;

import app.tsm.operation.BusinessTypeHandler;

import app.push.PushManager;

import gartaza.GartazaHelper;

import auth.AccountManager;

public class AccountsPostChangedReceiver extends BroadcastReceiver {
    /**
     * Acts only when consent was already recorded. It then rewrites the flag, refreshes the
     * timestamp and queues another upload. With false nothing is written, so an unset flag stays
     * unset.
     */
    private void savePrivacyStatus(Context context, boolean isDone) {
        if (isDone) {
            PreferenceUtils.putBoolean(context, "key_privacy_status_done", true);
            PreferenceUtils.putLong(context, "key_privacy_status", System.currentTimeMillis());
            UploadPrivacyStatusWorker.enqueuePrivacyStatusUpload(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.info("receive broadcast, action: " + action);
        if (TextUtils.equals(action, "android.accounts.LOGIN_ACCOUNTS_POST_CHANGED")) {
            // A missing extra reads as 0, which matches neither branch, so only the underage key
            // clear at the end runs.
            int type = intent.getIntExtra("extra_update_type", 0);
            Logger.info("AccountsPostChangedReceiver receive accounts changed broadcast, accounts update_type = " + type);
            if (1 == type) {
                AccountHashHelper.saveAccountHash(context, ((Account) intent.getParcelableExtra("extra_account")).name);
                AccountManager.getInstance().clearAccount(context, "tsm-auth", null);
                BusinessTypeHandler.reset();
                PushManager.getInstance().unregisterPush(context);
                DaemonService.onAccountRemoved(context);
                MiPayStatusEventManager.getInstance(context).scheduleStatusEvent();
                CardInfoManager.getInstance(context).applyClear();
                PreferenceUtils.removeCache(context, PreferenceUtils.KEY_CACHE_FIRST);
                PreferenceUtils.removeCache(context, PreferenceUtils.KEY_CACHE_SECOND);
                ConfigManager.getInstance(context).clearWhitelist("ICCOA2_SERVICE_WHITELIST");
                PrefUtils.clear(context);
            } else if (2 == type) {
                Account account = intent.getParcelableExtra("extra_account");
                MiPayStatusEventManager.getInstance(context).scheduleStatusEvent();
                // This is read before the account-change block, so the privacy decision uses the
                // value held when the broadcast arrived.
                boolean isPrivacyDone = PreferenceUtils.getBoolean(context, "key_privacy_status_done", false);
                if (AccountHashHelper.isAccountChanged(context, AccountHashHelper.getStoredAccountHash(context))) {
                    CardInfoManager.getInstance(context).remove("RUUBYPAY");
                    // The flag is saved before clearTransCache and written back after it, so it
                    // keeps its value across the clear. For example, true before the clear gives
                    // true after it, whatever the clear removes.
                    boolean transCached = PreferenceUtils.getBoolean(context, "key_trans_cached", false);
                    PreferenceUtils.clearTransCache(context);
                    PreferenceUtils.putBoolean(context, "key_trans_cached", transCached);
                }
                savePrivacyStatus(context, isPrivacyDone);
                OneTrackHelper.bindAccount(context, account.name);
                PushManager.getInstance().registerPushDefault(context.getApplicationContext());
            }
            GartazaHelper.clearUnderageVerifyKey();
        }
    }
}
