package com.miui.tsmclient.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.miui.dalmedor.util.AppEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import aidl.ITsmStatus;

/** What the wallet status binder tells another app: which of NFC and the account is missing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MiTsmStatusServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppEnvironment.init(app);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    private int status() throws Exception {
        MiTsmStatusService service = Robolectric.setupService(MiTsmStatusService.class);
        return ITsmStatus.Stub.asInterface(service.onBind(new Intent())).getStatus();
    }

    private void addAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("10001", "com.xiaomi"));
    }

    @Test
    public void nfcOnAndSignedInIsReady() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        addAccount();
        assertEquals(0x00, status());
    }

    @Test
    public void nfcSwitchedOffAndNoAccountAreBothReported() throws Exception {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertEquals(0x10 | 0x20, status());
    }

    @Test
    public void aPhoneWithoutNfcReportsNoNfcButNotNfcOff() throws Exception {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, false);
        addAccount();
        assertEquals(0x02, status());
    }
}
