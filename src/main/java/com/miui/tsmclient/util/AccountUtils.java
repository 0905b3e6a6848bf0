/*
 * Records and compares a fingerprint of the signed-in account so callers can tell whether the
 * account changed. A snapshot is the MD5 of the user name followed by the process-wide timestamp
 * that setLastAccountSnapshot sets. isChanged can therefore match a stored snapshot only in the
 * same process, after that call has run.
 */
package com.miui.tsmclient.util;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.miui.tsmclient.account.TSMAccountManager;
import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.util.PrefUtils;

public class AccountUtils {

    /**
     * Stays empty until setLastAccountSnapshot runs, and is appended to every snapshot built
     * afterwards.
     */
    private static String sTime = "";

    private AccountUtils() {
    }

    public static void setLastAccountSnapshot(Context context, String userName) {
        sTime = Long.toString(System.currentTimeMillis());
        PrefUtils.putString(context, PrefUtils.PREF_KEY_LAST_USER_NAME, getSnapshot(userName));
    }

    public static String getLastAccountSnapshot(Context context) {
        return PrefUtils.getString(context, PrefUtils.PREF_KEY_LAST_USER_NAME, "");
    }

    public static String getSnapshot(String userName) {
        return !TextUtils.isEmpty(userName) ? Coder.encodeMD5(userName) + sTime : null;
    }

    public static boolean isChanged(Context context, String lastSnapshot) {
        Account account = new TSMAccountManager().getAccount(context);
        // An empty lastSnapshot means nothing was recorded, and it counts as unchanged. A missing
        // account counts as changed.
        return !TextUtils.isEmpty(lastSnapshot) && (account == null || !TextUtils.equals(lastSnapshot, getSnapshot(account.name)));
    }
}
