package auth;

import android.text.TextUtils;

/**
 * The signed-in device account as the TSM APIs use it: the user id, and the service token with
 * its security value, which signs the account's requests.
 */
public class Account2 {
    private final String userId;
    private final String serviceToken;
    private final String securityToken;

    public Account2(String userId, String serviceToken, String securityToken) {
        this.userId = userId;
        this.serviceToken = serviceToken;
        this.securityToken = securityToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getServiceToken() {
        return serviceToken;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * A user id and a service token with its security value are all there.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(serviceToken) && !TextUtils.isEmpty(securityToken);
    }

    @Override
    public String toString() {
        return "Account2{userId=" + userId + ", valid=" + isValid() + "}";
    }
}
