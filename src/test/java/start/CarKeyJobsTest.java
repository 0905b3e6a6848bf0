package start;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.dalmedor.smartcard.terminal.APDUConstants;
import com.dalmedor.smartcard.terminal.IScTerminal;
import com.miui.dalmedor.entity.CarKeyCardInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.vm.CardKeyViewModel;
import com.miui.tsmclient.model.ServiceResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import carkey.TlvUtils;
import evreza.framework.CarKeyFramework;
import stubs.backend.BackendServer;
import stubs.backend.State;
import stubs.device.ConsentDeclareActivity;
import stubs.device.KeyFramework;
import stubs.device.WearApp;
import stubs.se.SecureElement;
import testing.TestThreads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The digital car-key jobs from their starts: pairing a CCC and an ICCOA key from their links,
 * the key list and adding a key through the car maker's app, the key's detail, sharing it, a
 * friend accepting the share, the owner ending the friend's key, and the user-authentication
 * policy. The backend offers two products (a CCC brand and an ICCOA vehicle maker); the phone's
 * key framework is the stand-in that keeps the keys.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CarKeyJobsTest {
    private static final String CCC_BRAND = "0081";
    private static final String MAKER_APP = "com.xinghe.car";
    private final StartHost host = new StartHost();

    @Before
    public void boot() throws Exception {
        host.boot();
        State state = host.getBackend().getState();
        state.addCarKeyProduct("CCC", CCC_BRAND, "C0C0", "星河汽车", "星河数字钥匙", MAKER_APP).appPairingLink =
                "xinghe://pair";
        state.addCarKeyProduct("ICCOA_V2", "0092", "112233", "远山汽车", "远山数字钥匙", "com.yuanshan.car");
        // The event rule of the CCC key applet, which a pairing checks before it starts.
        state.addConfig("NON_TRANSACTION_EVENT_RULES", "NON_TRANSACTION_EVENT_RULES", "EVREZA",
                "{\"aid\":\"A000000809434343444B417631\",\"events\":[]}");
    }

    @After
    public void stop() throws Exception {
        // What the pairings left for later (the double-tap launch, status uploads) ends with the test.
        WorkManager.getInstance(app()).cancelAllWork();
        host.stop();
        // The phone's terminal outlives the test: it goes back to the issuer domain before the
        // element forgets the key applets.
        TestThreads.onWorker(() -> {
            IScTerminal terminal = new CardInfo("DUMMY").getTerminal();
            terminal.open();
            terminal.transmit(APDUConstants.selectCommand(APDUConstants.ISD));
            terminal.close();
            return null;
        });
        SecureElement.resetAll();
    }

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens a link of the app as the car maker's app or the browser does, agreeing to the consent page. */
    private Activity openLink(String link, byte[] vehicleId) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app().getPackageName());
        if (vehicleId != null) {
            intent.putExtra("vehicleID", vehicleId);
        }
        host.launch(intent);
        return host.top() instanceof ConsentDeclareActivity ? host.answerConsent(true) : host.top();
    }

    /** Pairs a CCC key with the car of the brand, as the maker's link starts it, to its result page. */
    private void pairCcc(String name, String password) {
        openLink("https://digitalkeypairing.org/" + CCC_BRAND + "?technology=NFC&friendlyName=" + name + "#pwd=" + password, null);
        assertTrue(host.visibleTexts().toString(), host.shows("车钥匙已添加，尚未激活"));
    }

    /** The key list, once it shows the key 我的车 each test pairs first (the list loads in the background). */
    private Activity openKeyList() {
        host.launch(new Intent().setComponent(new ComponentName(app(), "com.miui.dalmedor.ui.evreza.CarKeyListActivity")));
        return host.waitFor("我的车");
    }

    private void type(String text) {
        EditText input = find(host.top().getWindow().getDecorView(), EditText.class);
        input.setText(text);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private CompoundButton option(String text) {
        ArrayList<View> found = new ArrayList<>();
        host.top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            if (v instanceof CompoundButton) {
                return (CompoundButton) v;
            }
        }
        return null;
    }

    private List<State.CarKey> keys(String protocol) {
        return host.getBackend().getState().getCarKeys(null, protocol);
    }

    private String field(State.CarKey key, String name) {
        return key.fields.get(name).getAsString();
    }

    /** The relay link of the last share the phone made, once its page shows (the share's session runs in the background). */
    private String lastShareLink() {
        host.waitFor("扫码领取车钥匙");
        String link = host.top().getIntent().getStringExtra("extra_data");
        assertNotNull("no share link on " + host.top(), link);
        return link;
    }

    /** Taps the text and follows the app until it starts a page outside itself (after its background work), at most ten seconds; that intent. */
    private Intent tapToOutside(String text) {
        int before = host.outside().size();
        host.tap(text);
        for (int i = 0; i < 100 && host.outside().size() == before; i++) {
            host.pump();
            SystemClock.sleep(100);
        }
        return host.outside().get(host.outside().size() - 1);
    }

    private void install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void pairsACccAndAnIccoaKeyFromTheirLinks() {
        // An ICCOA link that names no radio of the car ends before any pairing.
        openLink("iccoa://digitalkeypairing.org/0092?friendlyName=家里的车", new byte[] {0x11, 0x22, 0x33});
        assertTrue(keys("ICCOA_V2").isEmpty());

        // A link without the key's name asks for it; a name with a sign is refused.
        openLink("https://digitalkeypairing.org/" + CCC_BRAND + "?technology=NFC#pwd=123456", null);
        type("我的车!");
        host.tap("下一步");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("名称含有不支持的字符"));
        type("我的车");
        host.tap("下一步");
        assertTrue(host.visibleTexts().toString(), host.shows("车钥匙已添加，尚未激活"));
        assertFalse("no retry after a pairing that worked", host.top().findViewById(com.miui.dalmedor.R.id.bt_retry).isShown());
        State.CarKey ccc = keys("CCC").get(0);
        assertEquals("我的车", field(ccc, "name"));
        assertEquals("OWNER", field(ccc, "keyType"));

        openLink("iccoa://digitalkeypairing.org/0092?friendlyName=家里的车&technology=NFC,BLE", new byte[] {0x11, 0x22, 0x33});
        assertTrue(host.visibleTexts().toString(), host.shows("操作成功"));
        State.CarKey iccoa = keys("ICCOA_V2").get(0);
        assertEquals("家里的车", field(iccoa, "name"));
        assertEquals("112233", field(iccoa, "vehicleOEMId"));
    }

    @Test
    public void listsTheKeysAndAddsOneThroughTheMakersApp() {
        // The wallet's car-key link opens the key list, which, empty, offers the products.
        openLink("dalmedor://card?type=EVREZA&action=issue", null);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("星河数字钥匙", "远山数字钥匙")));
        // Back leaves the products and the empty key list under them, back to where the link came from.
        host.top().onBackPressed();
        host.pump();
        assertTrue(host.activities().toString(), host.activities().isEmpty());
        openLink("dalmedor://card?type=EVREZA&action=issue", null);
        // The maker's app is missing: the app sends the user to its market page.
        assertEquals("market://details?id=" + MAKER_APP, tapToOutside("星河数字钥匙").getDataString());

        install(MAKER_APP, 1);
        Intent toMaker = tapToOutside("星河数字钥匙");
        assertEquals("xinghe://pair", toMaker.getDataString());
        host.answerOutside(Activity.RESULT_OK, new Intent().putExtra("EXTRA_FRIENDLY_NAME", "我的车")
                .putExtra("EXTRA_PAIRING_CODE", "123456"));
        assertTrue(host.visibleTexts().toString(), host.shows("车钥匙已添加，尚未激活"));

        openLink("iccoa://digitalkeypairing.org/0092?friendlyName=家里的车&technology=NFC", new byte[] {0x11, 0x22, 0x33});
        host.shows("操作成功");
        openKeyList();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("我的车", "家里的车")));
        assertEquals("C0C0", field(keys("CCC").get(0), "vehicleOEMId"));
        // The list's add button shows and opens the products again.
        View add = host.top().findViewById(com.miui.dalmedor.R.id.add_new_card);
        assertTrue(add.isShown() && add.getWidth() > 0);
        add.performClick();
        host.pump();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("远山数字钥匙"));
    }

    @Test
    public void theMakersAppAnswersWithoutData() {
        install(MAKER_APP, 1);
        openLink("dalmedor://card?type=EVREZA&action=issue", null);
        tapToOutside("星河数字钥匙");
        // An OK with no data carries no name: the app asks the user for one.
        assertEquals("com.miui.tsmclient.ui.evreza.CarKeyInputNameActivity",
                host.answerOutside(Activity.RESULT_OK, null).getClass().getName());
    }

    @Test
    public void theDetailTurnsPassiveEntryOn() {
        // A car that ranges the phone over UWB.
        host.getBackend().getState().getCarKeyProducts().get(0).uwb = true;
        pairCcc("我的车", "123456");
        openKeyList();
        host.tap("钥匙详情");
        // Without UWB the phone offers no passive entry.
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().contains("无感进入"));

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_UWB, true);
        openKeyList();
        host.tap("钥匙详情");
        host.shows("靠近车辆时不自动解锁");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("我的车", "无感进入", "靠近车辆时不自动解锁")));
        find(host.top().getWindow().getDecorView(), CompoundButton.class).performClick();
        host.shows("靠近车辆时自动解锁");
        openKeyList();
        host.tap("钥匙详情");
        assertTrue(host.visibleTexts().toString(), host.shows("靠近车辆时自动解锁"));
        assertTrue(find(host.top().getWindow().getDecorView(), CompoundButton.class).isChecked());
        // A delete tapped without a network ends its deleting dialog, and the page stays.
        ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
        NetworkInfo online = app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        host.tap("删除车钥匙");
        host.tap("删除");
        host.settle();
        network.setActiveNetworkInfo(online);
        assertEquals("网络不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().contains("正在删除…"));
    }

    @Test
    public void sharesTheKeyWithTwoFriends() {
        pairCcc("我的车", "123456");
        openKeyList();
        host.tap("分享车钥匙");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("分享权限", "可解锁、启动车辆")));
        // A share without the friend's name is refused on the form.
        host.tap("分享车钥匙");
        assertEquals(host.visibleTexts().toString(), "请输入名称", ShadowToast.getTextOfLatestToast());
        assertEquals(0, calls("ccc/relay/m"));

        for (String friend : new String[] {"小李", "小王"}) {
            type(friend);
            host.tap("7天");
            host.tap("分享车钥匙");
            host.waitFor("扫码领取车钥匙");
            assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("扫码领取车钥匙", "微信", "保存", "短信")));
            assertTrue(lastShareLink().startsWith("https://evreza.wallet-api.example/relay-mailbox/"));
            host.top().finish();
            host.pump();
        }
        assertEquals(2, calls("ccc/relay/m"));
    }

    private int calls(String path) {
        int n = 0;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            n += call.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** The owner shares the key with the friend and the friend's phone opens the link and accepts it. */
    private void shareAndAccept(String friend) {
        openKeyList();
        host.tap("分享车钥匙");
        type(friend);
        host.tap("7天");
        host.tap("分享车钥匙");
        openLink(lastShareLink(), null);
        assertTrue(host.visibleTexts().toString(), host.shows("确定"));
        host.tap("确定");
        assertTrue(host.visibleTexts().toString(), host.shows("添加成功，待激活"));
    }

    @Test
    public void aFriendAcceptsTheSharedKey() {
        // A link to a mailbox the relay does not hold tells the user so.
        openLink("https://evreza.wallet-api.example/relay-mailbox/0123456789abcdef", null);
        assertTrue(host.visibleTexts().toString(), host.shows("分享链接已失效"));

        pairCcc("我的车", "123456");
        shareAndAccept("小李");
        State.CarKey friend = null;
        for (State.CarKey k : keys("CCC")) {
            friend = "SHARED".equals(field(k, "keyType")) ? k : friend;
        }
        assertNotNull(friend);
        assertEquals("小李", field(friend, "name"));
        assertEquals("14", field(friend, "status"));
    }

    @Test
    public void theOwnerEndsASharedKey() throws Exception {
        pairCcc("我的车", "123456");
        shareAndAccept("小李");
        openKeyList();
        host.tap("我的车");
        host.tap("分享车钥匙");
        host.tap("小李");
        host.tap("删除车钥匙");
        // Cancelling keeps the friend's key.
        host.tap("取消");
        assertEquals(0, calls("ccc/key/terminateShareKey"));
        // A delete that fails (the server out of reach) ends its deleting dialog, and the page stays.
        int toasts = ShadowToast.shownToastCount();
        host.network(false);
        host.tap("删除车钥匙");
        host.tap("确定");
        host.await(() -> ShadowToast.shownToastCount() > toasts);
        host.settle();
        host.network(true);
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().contains("正在删除…"));
        host.tap("删除车钥匙");
        host.tap("确定");
        host.shows("好友名称");
        assertEquals(1, calls("ccc/key/terminateShareKey"));
        for (State.CarKey k : keys("CCC")) {
            assertEquals(field(k, "name"), "SHARED".equals(field(k, "keyType")) ? "105" : "1", field(k, "status"));
        }
    }

    @Test
    public void theKeyIsSharedToTheOwnersWatch() throws Exception {
        State.CarKeyProduct product = host.getBackend().getState().getCarKeyProducts().get(0);
        product.wearAppPkg = WearApp.PACKAGE;
        product.wearAppLink = "mihealth://carkey/add?from=wallet";
        WearApp wear = new WearApp().addWatch("W1001", "watch.s4", "我的手表", 1);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WearApp.ACTION).setPackage(WearApp.PACKAGE), new ComponentName(WearApp.PACKAGE, "NfcOpenService"), wear);
        pairCcc("我的车", "123456");
        // The wear page as the result page of an activated key opens it (the car activates a key
        // at its first use, which this phone has no car for).
        CardInfo key = CardInfoManager.getInstance(app()).getCCCCards(null).get(0);
        host.launch(new Intent().setComponent(new ComponentName(app(), "com.miui.dalmedor.ui.evreza.CarKeyAccountSharedWearDataActivity"))
                .putExtra("card_info", key).putExtra("shareeDeviceType", "w"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("我的车"));
        // Without the companion app the share sends the user to its market page.
        host.tap("分享到穿戴设备");
        host.tap("确定");
        assertEquals("market://details?id=" + WearApp.PACKAGE, host.outside().get(host.outside().size() - 1).getDataString());
        install(WearApp.PACKAGE, 343000);
        Intent toWatch = tapToOutside("分享到穿戴设备");
        assertEquals(WearApp.PACKAGE, toWatch.getPackage());
        assertTrue(toWatch.getDataString(), toWatch.getDataString().startsWith("mihealth://carkey/add?from=wallet&relay_server="
                + Uri.encode("https://evreza.wallet-api.example/relay-mailbox/")));
        assertEquals(1, calls("ccc/relay/m"));

        // A friend's watch: the share asks which device takes the key, and the link tells the watch.
        openKeyList();
        host.tap("分享车钥匙");
        host.tap("分享车钥匙");
        host.tap("穿戴设备");
        host.tap("确定");
        type("小李");
        host.tap("7天");
        host.tap("分享车钥匙");
        assertTrue(lastShareLink(), lastShareLink().contains("&t=w#"));
        assertEquals(2, calls("ccc/relay/m"));
    }

    @Test
    public void eachKeysOwnConfigurationGoesUp() {
        // The server holds a new configuration for each key; the phone's key framework gives back
        // its plain form (here the request it got, read back).
        host.getBackend().handle("api/%s/ccc/key/notification/encryptedConfig", call -> BackendServer.Reply.data(
                Map.of("modifiedTimestamp", 7, "encryptedConfig", Map.of("data", "enc-" + call.param("keyId")))));
        shadowOf((Application) app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(KeyFramework.ACTION_CCC).setPackage(KeyFramework.PACKAGE),
                new ComponentName(KeyFramework.PACKAGE, "CarKeyFramework"), new CarKeyFramework(app()) {
                    @Override
                    public byte[] transceive(int slot, byte[] data) {
                        return slot == 8458 ? TlvUtils.concat3(new byte[] {0x70}, TlvUtils.encodeLength(data.length), data)
                                : super.transceive(slot, data);
                    }
                });
        // One share list's model refreshes the configuration of each key it is asked for.
        CardKeyViewModel model = new CardKeyViewModel((Application) app(), "CCC");
        List<ServiceResult> results = new ArrayList<>();
        model.getResultData().observeForever(results::add);
        for (String keyId : new String[] {"K1", "K2"}) {
            CarKeyCardInfo key = new CarKeyCardInfo();
            key.setKeyId(keyId);
            key.setKeyConfigurationNotificationTime(5L);
            int before = results.size();
            model.requestAction(key, "ALL", null);
            host.await(() -> results.size() > before);
        }
        List<String> fetched = new ArrayList<>();
        List<String> uploaded = new ArrayList<>();
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            if (call.path.endsWith("ccc/key/notification/encryptedConfig")) {
                fetched.add(call.param("keyId"));
            } else if (call.path.endsWith("ccc/key/notification/unencryptedConfig")) {
                uploaded.add(call.param("keyId") + " " + call.param("unencryptedConfig").contains("enc-" + call.param("keyId")));
            }
        }
        assertEquals("[K1, K2]", fetched.toString());
        assertEquals("[K1 true, K2 true]", uploaded.toString());
    }

    @Test
    public void theUserAuthenticationPolicyIsSaved() {
        pairCcc("我的车", "123456");
        openKeyList();
        host.tap("钥匙详情");
        host.tap("设置");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(
                List.of("无需验证身份", "解锁车门时验证身份", "启动车辆时验证身份", "解锁和启动时都验证身份")));
        assertTrue(option("无需验证身份").isChecked());
        // Without an enrolled fingerprint a policy that asks for one is not taken.
        option("启动车辆时验证身份").performClick();
        host.pump();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("请先录入指纹"));

        ShadowFingerprintManager finger = Shadow.extract(app().getSystemService(FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        host.tap("取消");
        option("启动车辆时验证身份").performClick();
        host.tap("保存");
        host.await(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        host.tap("设置");
        assertTrue(option("启动车辆时验证身份").isChecked());
    }
}
