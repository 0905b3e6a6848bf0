/*
 * Keeps a hash of an account name in preferences and compares it with the hash of the currently
 * signed-in account, to detect that the account has changed.
 */
package com.miui.dalmedor.util;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.dalmedor.smartcard.Coder;

import account.AccountManagerHelper;

public class AccountHashHelper {
    /**
     * Appended to every hash and held only in memory. saveAccountHash replaces it with the current
     * time before hashing.
     */
    private static String salt = "";

    public static String getStoredAccountHash(Context context) {
        return PreferenceUtils.getString(context, PreferenceUtils.ACCOUNT_HASH_KEY, "");
    }

    public static String hashAccount(String accountName) {
        return !TextUtils.isEmpty(accountName) ? Coder.encodeMD5(accountName) + salt : null;
    }

    /**
     * True only when a non-empty hash is given and either there is no account or the account's
     * hash, built with the current salt, differs from it.
     */
    public static boolean isAccountChanged(Context context, String accountHash) {
        Account account = new AccountManagerHelper().getAccount(context);
        return !TextUtils.isEmpty(accountHash)
                && (account == null || !TextUtils.equals(accountHash, hashAccount(account.name)));
    }

    public static void saveAccountHash(Context context, String accountName) {
        salt = Long.toString(System.currentTimeMillis());
        PreferenceUtils.putString(context, PreferenceUtils.ACCOUNT_HASH_KEY, hashAccount(accountName));
    }
}
