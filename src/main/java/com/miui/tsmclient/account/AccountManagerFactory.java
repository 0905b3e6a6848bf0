package com.miui.tsmclient.account;

public class AccountManagerFactory {

    private AccountManagerFactory() {
    }

    public static TSMAccountManager createAccountManager() {
        return new TSMAccountManager();
    }
}
