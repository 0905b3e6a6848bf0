package account;

import android.content.Intent;

/**
 * Whether the device account is signed in, and the intent that signs it in when it is not.
 */
public class LoginStatus {
    private final boolean loggedIn;
    private final Intent loginIntent;

    public LoginStatus(boolean loggedIn, Intent loginIntent) {
        this.loggedIn = loggedIn;
        this.loginIntent = loginIntent;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public Intent getLoginIntent() {
        return loginIntent;
    }
}
