package com.miui.tsmclient.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import account.AccountManagerHelper;
import auth.Account2;
import auth.AccountManager;

/**
 * The device account ({@link AccountManagerHelper}) with the account's token for the TSM service,
 * and the password check the account system runs for sensitive steps.
 */
public class TSMAccountManager extends AccountManagerHelper {

    public AccountInfo loadAccountInfo(Context context) {
        return loadAccountInfo(context, AccountManager.SERVICE_ID);
    }

    /**
     * Null when no account is signed in; otherwise the account with its token for the service (not
     * valid without one). Reads the account store, so call it off the main thread.
     */
    public AccountInfo loadAccountInfo(Context context, String serviceId) {
        Account2 account = AccountManager.getInstance().getAccount(context, serviceId);
        if (account == null) {
            return null;
        }
        return new AccountInfo(account.getUserId(), account.getServiceToken(), account.getSecurityToken());
    }

    /** Has the account system ask for the signed-in account's password; the callback gets the outcome. */
    public void confirmCredentials(Activity activity, AccountManagerCallback<Bundle> callback) {
        Account account = getAccount(activity);
        android.accounts.AccountManager.get(activity).confirmCredentials(account, null, activity, callback, null);
    }
}
