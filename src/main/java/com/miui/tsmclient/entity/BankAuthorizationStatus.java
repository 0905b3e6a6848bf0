/*
 * Holds a bank authorization result: a numeric status, a display message and an account id. Its
 * helpers test the status against the three known codes.
 */
package com.miui.tsmclient.entity;

import com.google.gson.annotations.SerializedName;

public class BankAuthorizationStatus {

    public static final int STATUS_UNAUTHORIZED = 1;
    public static final int STATUS_AUTHORIZED = 2;
    public static final int STATUS_REAL_NAME = 3;

    @SerializedName("status")
    private int mStatus;
    @SerializedName("showMsg")
    private String mMsg;
    @SerializedName("accountId")
    private String mAccountId;

    public String getAccountId() {
        return mAccountId;
    }

    public String getMsg() {
        return mMsg;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * Any status other than 1, 2 or 3 makes all three helpers return false.
     */
    public boolean isAuthorized() {
        return mStatus == STATUS_AUTHORIZED;
    }

    public boolean isRealName() {
        return mStatus == STATUS_REAL_NAME;
    }

    public boolean isUnauthorized() {
        return mStatus == STATUS_UNAUTHORIZED;
    }
}
