package account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * The device account the app works for: the phone's one account of the maker's type, read from the
 * system AccountManager. Signing in goes through the account's authenticator.
 */
public class AccountManagerHelper {
    public static final String ACCOUNT_TYPE = "com.xiaomi";

    /** The signed-in account, or null when the phone has none. */
    public Account getAccount(Context context) {
        if (context == null) {
            return null;
        }
        Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0 ? accounts[0] : null;
    }

    public Account getXiaomiAccount(Context context) {
        return getAccount(context);
    }

    /**
     * Asks the authenticator to add an account. No activity is handed to it, so the result bundle
     * carries the sign-in intent for the callback to start.
     */
    public void addAccount(Activity activity, AccountManagerCallback<Bundle> callback) {
        AccountManager.get(activity).addAccount(ACCOUNT_TYPE, null, null, null, null, callback, null);
    }

    /**
     * Asks the user to confirm the account's password; the callback's bundle says by
     * "booleanResult" whether it was confirmed. With no account on the phone, signing in is asked
     * for instead (its bundle carries no confirmation).
     */
    public void authenticate(Activity activity, AccountManagerCallback<Bundle> callback) {
        Account account = getAccount(activity);
        if (account == null) {
            addAccount(activity, callback);
            return;
        }
        AccountManager.get(activity).confirmCredentials(account, null, activity, callback, null);
    }

    /**
     * Whether the account is still signed in; when not, the status carries the intent that signs
     * in again. Reads the account store, so call it off the main thread.
     */
    public LoginStatus fetchLoginStatus(Context context) {
        if (getAccount(context) != null) {
            return new LoginStatus(true, null);
        }
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{ACCOUNT_TYPE});
        return new LoginStatus(false, intent);
    }
}
