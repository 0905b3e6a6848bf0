package com.miui.tsmclient.account;

import android.content.Intent;
import android.provider.Settings;

import account.AccountManagerHelper;
import auth.Account2;

/** The signed-in account with its service token, and the intent that signs in again when it is not valid. */
public class AccountInfo extends Account2 {
    public AccountInfo(String userId, String serviceToken, String securityToken) {
        super(userId, serviceToken, securityToken);
    }

    /** The account system's sign-in screen for the device account. */
    public Intent getIntent() {
        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
        intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{AccountManagerHelper.ACCOUNT_TYPE});
        return intent;
    }
}
