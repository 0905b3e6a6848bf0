package cn.gov.gallador.dcep.semanager;

import static testing.TestThreads.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.nfc.NfcAdapter;
import android.os.Binder;
import android.os.Looper;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.PreferenceUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import stubs.backend.BackendServer;
import stubs.se.SecureElement;

/**
 * The digital-currency hardware wallet's SDK service as a partner wallet app calls it: the
 * status queries it answers from NFC, the account and the server, and the element's SEID it hands
 * to a caller the server knows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeSdkServiceTest {
    private static final String PARTNER = "com.partner.wallet";

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        AppEnvironment.init(app);
        server = new BackendServer().startAndPointApp();
    }

    @After
    public void tearDown() {
        server.stop();
        SecureElement.resetAll();
    }

    private SeSdkOpenService bind() {
        SeSdkService service = Robolectric.setupService(SeSdkService.class);
        return (SeSdkOpenService) service.onBind(new Intent());
    }

    private void nfc(boolean on) {
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(on);
    }

    private void signIn() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("10001", "com.xiaomi"));
    }

    @Test
    public void hardwareWalletIsSupportedOnceSignedInWithNfcOnAndTheAnswerIsKept() throws Exception {
        nfc(true);
        signIn();
        SeSdkOpenService service = bind();
        assertEquals(0, (int) onWorker(service::doesSupportHardwareWallet));
        assertTrue(PreferenceUtils.getBoolean(app, PreferenceUtils.KEY_HARDWARE_WALLET_SUPPORTED, false));

        // The kept answer is given without the server.
        server.stop();
        SeSdkOpenService again = bind();
        assertEquals(0, (int) onWorker(again::doesSupportHardwareWallet));
    }

    @Test
    public void statusQueriesNameWhatIsMissing() throws Exception {
        nfc(true);
        SeSdkOpenService service = bind();
        assertEquals("no account", 8, (int) onWorker(service::doesSupportHardwareWallet));
        assertEquals(8, (int) onWorker(() -> service.queryHardwareWallet("ctx-1")));

        signIn();
        nfc(false);
        assertEquals("NFC off", 6, (int) onWorker(service::doesSupportHardwareWallet));
        assertEquals(6, (int) onWorker(() -> service.notifyBalanceChange("ctx-1", "1", 100L)));
    }

    @Test
    public void aKnownPartnerGetsTheSeidOfTheElement() throws Exception {
        int uid = Binder.getCallingUid();
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, PARTNER);
        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        partner.signatures = new Signature[] {new Signature("3082010a0282010100c0ffee")};
        shadowOf(app.getPackageManager()).installPackage(partner);
        server.getState().registerServiceProvider(PARTNER, "3082010A0282010100C0FFEE");

        String expected = onWorker(() -> new CardInfo("DUMMY").getTerminal().getSeid());
        assertNotNull(expected);
        SeSdkOpenService service = bind();
        assertEquals(expected, onWorker(service::getSeid));
    }

    @Test
    public void aCallerThePackageManagerDoesNotKnowGetsNoSeid() throws Exception {
        shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid());
        SeSdkOpenService service = bind();
        assertNull(onWorker(service::getSeid));
    }
}
