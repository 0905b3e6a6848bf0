package start;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.dalmedor.util.AccountHashHelper;
import com.miui.dalmedor.util.DeviceUtils;
import com.miui.dalmedor.util.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The privacy jobs from their starts: the protocol-update consent, the privacy settings and the
 * permission page, revocation and service logout, and the phone's account changes. The screen is
 * tall enough for the settings list to show whole.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h1600dp")
public class PrivacyJobsTest {
    private final StartHost host = new StartHost();
    private Application app;

    @After
    public void stop() {
        host.stop();
    }

    /** The user agreed on the consent page; the card list shows. */
    private State agreed() throws Exception {
        app = host.boot();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        host.answerConsent(true);
        return host.getBackend().getState();
    }

    private void openPrivacySettings() {
        host.launch(new Intent().setComponent(new ComponentName(app, "com.miui.dalmedor.ui.settings.UniSettingsActivity")));
        host.tap("隐私设置");
    }

    private String privacyEntry(State server) {
        return server.getKeyValue(DeviceUtils.getHashedDeviceId(app, null));
    }

    private long sent(String path) {
        return host.getBackend().getReceived().stream().filter(call -> call.path.contains(path)).count();
    }

    private String startingWith(String prefix) {
        return host.visibleTexts().stream().filter(text -> text.startsWith(prefix)).findFirst().orElse(null);
    }

    /** A protocol update the server holds for the phone is asked once agreed; a cancel leaves it asked. */
    @Test
    public void aProtocolUpdateIsAskedUntilAgreedAndTheAgreementSent() throws Exception {
        State server = agreed();
        host.await(() -> privacyEntry(server) != null);
        assertEquals(host.getBackend().getReceived().toString(), "1", privacyEntry(server));
        server.putKeyValue(DeviceUtils.getHashedDeviceId(app, null), "{\"translation\":{\"zh_CN\":\"<p>隐私政策第二版</p>\"}}");
        Intent consent = new Intent("com.miui.dalmedor.action.CTA").setPackage(app.getPackageName());
        host.launch(consent);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("隐私政策更新", "隐私政策第二版")));
        host.tap("取消");
        assertTrue(privacyEntry(server).contains("第二版"));

        host.launch(consent);
        host.tap("同意");
        assertEquals("CardListActivity", host.top().getClass().getSimpleName());
        host.await(() -> "1".equals(privacyEntry(server)));
        assertEquals("1", privacyEntry(server));
        host.launch(consent);
        assertFalse(host.visibleTexts().contains("隐私政策更新"));
    }

    /** The settings' protocol entries open the service and privacy protocols. */
    @Test
    public void privacySettingsOpenTheProtocols() throws Exception {
        agreed();
        openPrivacySettings();
        host.tap("用户协议");
        host.tap("隐私政策");
        List<Intent> pages = host.outside();
        assertTrue(pages.get(pages.size() - 2).getDataString().endsWith("views/smartCardProtocol/userServicesProtocol.html"));
        assertEquals("https://privacy.example/smartcards/zh_CN/", pages.get(pages.size() - 1).getDataString());
    }

    /**
     * The confirm button waits out its countdown; the server's active card blocks, then a put-off
     * protocol update is settled and the data goes.
     */
    @Test
    public void revocationListsWhatBlocksItThenClearsTheAppsData() throws Exception {
        State server = agreed();
        server.addProduct("LNT", "岭南通", "A0000000035041", "440100", 0);
        State.IssuedCard card = server.addIssued("CPLC", "TRANSIT", "LNT", "ISSUE", "");
        host.await(() -> privacyEntry(server) != null);
        server.putKeyValue(DeviceUtils.getHashedDeviceId(app, null), "{\"translation\":{\"zh_CN\":\"<p>隐私政策第二版</p>\"}}");
        host.launch(new Intent("com.miui.dalmedor.action.CTA").setPackage(app.getPackageName()));
        host.tap("取消");
        List<String> stored = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener written = (prefs, key) -> stored.add(prefs.getString(key, null));
        app.getSharedPreferences("config_smartcards", 0).registerOnSharedPreferenceChangeListener(written);
        openPrivacySettings();
        host.tap("撤回隐私授权");
        host.tap(startingWith("确认撤回（"));
        assertEquals(0, sent("closeAccount"));
        host.await(() -> startingWith("确认撤回（") == null);
        host.tap("确认撤回");
        host.waitFor("岭南通");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("撤回授权前，请先处理以下事项", "岭南通")));

        card.status = "TERMINATED";
        host.top().onBackPressed();
        host.pump();
        host.tap("撤回隐私授权");
        host.await(() -> startingWith("确认撤回（") == null);
        host.tap("确认撤回");
        host.await(() -> "已撤回隐私授权".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已撤回隐私授权", ShadowToast.getTextOfLatestToast());
        assertTrue(stored.toString(), stored.contains("1"));
        assertFalse(PreferenceUtils.isCtaAgreed(app));
        assertNull(host.top());
    }

    /** Offline nothing is sent; an active card blocks the logout; without one the app's data goes. */
    @Test
    public void serviceLogoutNeedsTheNetworkAndNoActiveCard() throws Exception {
        State server = agreed();
        State.IssuedCard card = server.addIssued("CPLC", "TRANSIT", "SPTC", "ISSUE", "");
        openPrivacySettings();
        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        host.tap("注销服务");
        host.tap("注销");
        host.tap("知道了");
        assertEquals("PrivacySettingActivity", host.top().getClass().getSimpleName());
        assertEquals(0, sent("closeAccount"));

        network.setActiveNetworkInfo(online);
        host.tap("注销服务");
        host.tap("注销");
        host.waitFor("SPTC");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("暂时无法注销", "SPTC")));
        card.status = "TERMINATED";
        host.top().onBackPressed();
        host.pump();
        host.tap("注销服务");
        host.tap("注销");
        host.await(() -> "服务已注销".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("服务已注销", ShadowToast.getTextOfLatestToast());
        assertFalse(PreferenceUtils.isCtaAgreed(app));
        assertNull(host.top());
    }

    /** Each dangerous permission group the app requests is a row with its words; a row opens nothing. */
    @Test
    public void permissionPageListsTheRequestedPermissionGroups() throws Exception {
        agreed();
        openPrivacySettings();
        host.tap("权限管理");
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("位置信息", "用于定位所在城市，推荐当地交通卡", "短信", "电话",
                "附近的设备", "附近设备的距离")));
        host.tap("位置信息");
        assertEquals("PermissionSettingActivity", host.top().getClass().getSimpleName());
    }

    /** A removed account's hash outlives its data and tells the next sign-in apart; consent stays and is sent. */
    @Test
    public void accountChangesKeepTheConsentAndTellAnotherAccount() throws Exception {
        agreed();
        host.await(() -> sent("kvdata/save") == 1);
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app));
        Intent changed = new Intent("android.accounts.LOGIN_ACCOUNTS_POST_CHANGED");
        app.sendBroadcast(new Intent(changed).putExtra("extra_update_type", 0));
        host.settle();
        for (String name : new String[] {"10086", "10010"}) {
            Account removed = AccountManager.get(app).getAccounts()[0];
            accounts.removeAllAccounts();
            app.sendBroadcast(new Intent(changed).putExtra("extra_update_type", 1).putExtra("extra_account", removed));
            host.settle();
            Account signedIn = new Account(name, StartHost.ACCOUNT_TYPE);
            accounts.addAccount(signedIn);
            app.sendBroadcast(new Intent(changed).putExtra("extra_update_type", 2).putExtra("extra_account", signedIn));
            host.settle();
            assertTrue(PreferenceUtils.isCtaAgreed(app));
            assertEquals(name, name.equals("10010"), AccountHashHelper.isAccountChanged(app, AccountHashHelper.getStoredAccountHash(app)));
        }
        host.await(() -> sent("kvdata/save") == 3);
        assertEquals(3, sent("kvdata/save"));
    }
}
