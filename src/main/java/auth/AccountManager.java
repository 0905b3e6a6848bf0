package auth;

import android.accounts.Account;
import android.content.Context;

import com.miui.tsmclient.account.internal.ExtendedAuthToken;

/**
 * Reads the signed-in device account and the service token the system account service holds for
 * it ("authToken,security", as ExtendedAuthToken stores it).
 */
public class AccountManager {
    /** The type of the device account. */
    public static final String ACCOUNT_TYPE = "com.xiaomi";
    /** The service the TSM APIs' token is issued for. */
    public static final String SERVICE_ID = "tsm-auth";

    private static final AccountManager INSTANCE = new AccountManager();

    public static AccountManager getInstance() {
        return INSTANCE;
    }

    /**
     * The first device account with its token for the TSM service; without a stored token the
     * account is returned without one (not valid). Null when no account is signed in.
     */
    public Account2 getAccount(Context context) {
        return getAccount(context, SERVICE_ID);
    }

    public Account2 getAccount(Context context, String serviceId) {
        if (context == null) {
            return null;
        }
        android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            return null;
        }
        Account account = accounts[0];
        ExtendedAuthToken token = ExtendedAuthToken.parse(am.peekAuthToken(account, serviceId));
        if (token == null) {
            return new Account2(account.name, null, null);
        }
        return new Account2(account.name, token.authToken, token.security);
    }

    /**
     * Drops the stored token for the service, so the next request asks the account service again.
     */
    public void clearAccount(Context context, String serviceId, String unused) {
        android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            String token = am.peekAuthToken(accounts[0], serviceId);
            if (token != null) {
                am.invalidateAuthToken(ACCOUNT_TYPE, token);
            }
        }
    }
}
