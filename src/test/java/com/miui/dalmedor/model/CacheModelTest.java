package com.miui.dalmedor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Looper;

import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.tsm.operation.ErrorCodeMapper;
import auth.AccountManager;
import mvp.BaseModel;
import stubs.backend.BackendServer;

/** Building the card cache, and the errors it ends with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CacheModelTest {
    private Application app;
    private BackendServer server;
    private CacheModel model;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppEnvironment.init(app);
        server = new BackendServer().startAndPointApp();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        CardInfoManager.getInstance(app).clear();
        Account account = new Account("1234567", AccountManager.ACCOUNT_TYPE);
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, AccountManager.SERVICE_ID, "st-1,sec-1");
        model = BaseModel.create(app, CacheModel.class);
    }

    @After
    public void tearDown() {
        model.release();
        server.stop();
    }

    @Test
    public void aBuildFillsTheCacheAndALaterLoadUsesIt() throws Exception {
        assertFalse(model.isCacheReady());
        String[] outcome = new String[1];
        model.buildCache(new CacheModel.CacheListener() {
            @Override
            public void onLoadSuccess() {
                outcome[0] = "built";
            }

            @Override
            public void onLoadFailed(int errorCode, String message) {
                outcome[0] = "failed " + errorCode + " " + message;
            }
        });
        await(outcome);

        assertEquals("built", outcome[0]);
        assertTrue(model.isCacheReady());
        int requests = server.getReceived().size();
        outcome[0] = null;
        model.loadCache(new CacheModel.CacheLoadCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = "loaded";
            }

            @Override
            public void onFailed(int errorCode, String message) {
                outcome[0] = "failed " + errorCode + " " + message;
            }
        });
        await(outcome);
        assertEquals("loaded", outcome[0]);
        assertEquals(requests, server.getReceived().size());
    }

    @Test
    public void aCardKindTheServerRefusesEndsTheBuildWithItsCode() {
        server.handle("api/%s/se/bankCard/list", call -> BackendServer.Reply.proto(
                TsmRpcModels.QueryBankCardInfoResponse.newBuilder().setResult(1130).setErrorDesc("bank closed").build()));

        ServiceResult result = model.fetchCardCache();
        assertEquals(ErrorCodeMapper.mapErrorCode(1130), result.code);
        assertFalse(model.isCacheReady());
    }

    @Test
    public void withoutNetworkOrNfcTheBuildEndsWithTheirCodes() {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        assertEquals(CacheModel.ERROR_NFC, model.fetchCardCache().code);

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ServiceResult result = model.fetchCardCache();
        assertEquals(CacheModel.ERROR_NETWORK, result.code);
        assertFalse(model.isCacheReady());
    }

    private static void await(String[] outcome) throws InterruptedException {
        for (int i = 0; i < 500 && outcome[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
