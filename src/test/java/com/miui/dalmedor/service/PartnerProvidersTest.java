package com.miui.dalmedor.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;

import com.miui.dalmedor.util.AppEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import auth.AccountManager;
import stubs.backend.BackendServer;
import stubs.backend.BackendServer.Reply;

/**
 * What other apps get from the wallet's providers: the BLE car-key provider says whether a
 * key may be issued, the first failing condition deciding the code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PartnerProvidersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().startAndPointApp();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void nfc(boolean present, boolean enabled) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
        AppEnvironment.init(app);
        if (present) {
            ShadowNfcAdapter.setNfcHardwareExists(true);
            shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(enabled);
        } else {
            ShadowNfcAdapter.setNfcHardwareExists(false);
        }
    }

    private void signIn(String token) {
        Account account = new Account("1234567", AccountManager.ACCOUNT_TYPE);
        android.accounts.AccountManager am = android.accounts.AccountManager.get(app);
        shadowOf(am).addAccount(account);
        if (token != null) {
            am.setAuthToken(account, AccountManager.SERVICE_ID, token);
        }
    }

    private int bleIssueCheck() {
        Bundle result = app.getContentResolver().call(
                Uri.parse("content://com.miui.dalmedor.blecarkey.provider"), "issue", null, null);
        return result.getInt("resultCode");
    }

    @Test
    public void bleKeyIssueNeedsNfcThenAValidAccountThenTheServersWhiteList() {
        nfc(false, false);
        assertEquals(1, bleIssueCheck());
        nfc(true, true);
        signIn(null);
        assertEquals(2, bleIssueCheck());
        android.accounts.AccountManager.get(app).setAuthToken(
                new Account("1234567", AccountManager.ACCOUNT_TYPE), AccountManager.SERVICE_ID, "authToken,security");
        assertEquals(0, bleIssueCheck());
        server.handle("api/%s/carKey/checkServiceAccess", call -> Reply.error(4003, "not in the white list"));
        assertEquals(4, bleIssueCheck());
    }
}
