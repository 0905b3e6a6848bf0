package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.TransitPurse.BJT_AID;
import static start.TransitPurse.SPTC_AID;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.MifareCardInfo;
import com.miui.dalmedor.geofence.GeoFencingClient;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.PreferenceUtils;
import com.miui.tsmclient.aipick.SmartSelectCardCommunicateUtil;
import com.miui.tsmclient.service.UploadCardsBalanceService;
import com.miui.dalmedor.worker.PreloadPictureWorker;

import java.lang.reflect.Field;

import app.picturecache.PictureCache;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.State;
import stubs.se.SecureElement;

/**
 * The quick pay and swiping settings jobs from their starts, on a phone whose secure element holds
 * two transit cards that the backend issued to it.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuickPayJobsTest {
    private static final String SZT_AID = "535A542E57414C4C4554";
    private static final String DOOR_AID = "A000000386000101";

    private Application app;
    private StartHost host;
    private State backend;
    private String cplc;

    @Before
    public void boot() throws Exception {
        // A fresh phone: the app's singletons of an earlier test (card cache, activated card,
        // location helper) go; the location helper is made anew for this app, before threads
        // left from an earlier test make it for theirs.
        reset("com.miui.dalmedor.entity.CardInfoManager", "sInstance");
        reset("com.miui.tsmclient.service.ActivateRecord", "instance");
        reset("com.miui.dalmedor.geofence.GeoFencingClient", "instance");
        reset("polaris.PolarisManager", "instance");
        host = new StartHost();
        app = host.boot();
        reset("com.miui.dalmedor.util.LocationHelper", "sInstance");
        LocationHelper.getInstance(app);
        backend = host.getBackend().getState();
        cplc = TransitPurse.setUpPhone(host, app);
        installCard("BJT", BJT_AID, "10000000000123", 2345);
        installCard("SPTC", SPTC_AID, "31000000000456", 800);
    }

    private static void reset(String className, String fieldName) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void stop() throws ReflectiveOperationException {
        host.stop();
        SecureElement.resetAll();
        // The element's connection this app kept open goes with the phone.
        reset("com.miui.dalmedor.entity.CardInfo", "sDefaultTerminal");
    }

    private void installCard(String cardType, String aid, String number, int balance) {
        TransitPurse.install(backend, cplc, cardType, aid, number, balance);
    }

    private Activity open(String activity) {
        return host.launch(new Intent().setClassName(app, activity));
    }

    /** The launcher, consent agreed: the card list, its cache built. */
    private void startApp() {
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        host.answerConsent(true);
        assertTrue(host.screen() + " " + host.visibleTexts(), host.shows("北京一卡通"));
    }

    private static boolean activated(String aid) {
        return SecureElement.get(SecureElement.READER_ESE1).isActivated(aid);
    }

    /** The card the reader gets is the first one (its activation runs in the app's daemon). */
    private void assertOnlyActivated(String aid, String other) {
        host.await(() -> activated(aid));
        assertTrue(aid + " " + activated(aid) + ", " + other + " " + activated(other), activated(aid) && !activated(other));
    }

    /** What the NFC controller starts the app's event service with: an RF field or a tap's event. */
    private void nfc(String action, String aid, byte[] data) {
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        if (aid != null) {
            intent.putExtra("com.miui.nfc.extras.AID", Coder.hexStringToBytes(aid));
        }
        app.startService(intent.putExtra("com.miui.nfc.extras.DATA", data));
        host.pump();
        host.pump();
    }

    /** The double-press card page activates the card in front; a tap on the other card switches to it, one on the front card changes nothing. */
    @Test
    public void j53TheCardPageActivatesTheCardInFront() {
        startApp();
        host.launch(new Intent("com.miui.intent.action.DOUBLE_CLICK").setPackage(app.getPackageName())
                .putExtra("event_source", "double_click_power"));
        assertTrue(host.visibleTexts().toString(), host.shows("请靠近读卡器"));
        assertOnlyActivated(BJT_AID, SPTC_AID);
        touchCard("北京一卡通");
        assertOnlyActivated(BJT_AID, SPTC_AID);
        touchCard("上海交通卡");
        assertOnlyActivated(SPTC_AID, BJT_AID);
        assertEquals(SPTC_AID, PreferenceUtils.getString(app, "key_last_transit_card", null));
    }

    /**
     * QR pay: on a phone without NFC (of the global build) the bank cards bound through the
     * app's own flow are QR cards; the card page shows them, a failed fingerprint shows no code,
     * a passed one shows the front card's payment code, whose payment the page then asks after.
     */
    @Test
    public void j53AQrCardShowsItsPayCodeAfterTheFingerprint() {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, false);
        com.miui.dalmedor.util.AppEnvironment.init(app);
        org.robolectric.shadows.ShadowSystemProperties.override("ro.product.mod_device", "phone_global");
        org.robolectric.shadows.ShadowFingerprintManager finger = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_PHONE_NUMBERS);
        backend.setIdentity("张三", "110101199001011234");
        bindQrCard("6222021234567890");
        bindQrCard("6222021234562468");
        host.launch(new Intent("com.miui.intent.action.DOUBLE_CLICK").setPackage(app.getPackageName())
                .putExtra("event_source", "double_click_power"));
        host.answerConsent(true);
        assertTrue(host.visibleTexts().toString(), host.shows("请验证指纹"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("尾号7890", "尾号2468")));
        finger.authenticationFails();
        host.pump();
        assertTrue(host.visibleTexts().contains("指纹验证失败，请重试"));
        finger.authenticationSucceeds();
        host.pump();
        host.top().findViewById(R.id.footer_icon_bar).performClick();
        host.pump();
        assertEquals(0, calls("se/pb/getUPQrCode").size());
        clickRow("点击开启付款码");
        host.await(() -> !calls("se/pb/getUPTransStatus").isEmpty());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("仅支持付款码支付"));
        String code = calls("se/pb/getUPTransStatus").get(0).params.get("qrNo");
        assertTrue(code, code.startsWith("6220"));
        assertTrue(calls("se/pb/getUPQrCode").get(0).params.get("cardRef").startsWith("VC"));
    }

    /** Binds the card through the app's intro, number, holder and SMS pages, as on a phone without NFC. */
    private void bindQrCard(String pan) {
        host.launch(new Intent().setClassName(app, "com.miui.dalmedor.ui.introduction.BankCardIntroActivity"));
        if (host.visibleTexts().contains("同意")) {
            host.tap("同意");
        }
        type(R.id.bank_card_item, pan);
        host.top().findViewById(R.id.check_card_number_bind_card_btn).performClick();
        host.await(() -> host.top().findViewById(R.id.phone_number_item) != null);
        type(R.id.phone_number_item, "13800138000");
        type(R.id.bank_card_password_item, "123456");
        ((android.widget.CheckBox) host.top().findViewById(R.id.cb_agreement)).setChecked(true);
        host.top().findViewById(R.id.tv_next_check_info).performClick();
        host.await(() -> host.top().findViewById(R.id.verify_code_item) != null);
        type(R.id.verify_code_item, backend.getSmsCode("13800138000"));
        host.top().findViewById(R.id.btn_done_check_sms).performClick();
        host.await(() -> !"ValidateSmsActivity".equals(host.screen()));
    }

    private void type(int item, String text) {
        ((EditText) host.top().findViewById(item).findViewById(R.id.input)).setText(text);
    }

    private List<stubs.backend.BackendServer.Call> calls(String path) {
        List<stubs.backend.BackendServer.Call> found = new java.util.ArrayList<>();
        for (stubs.backend.BackendServer.Call call : host.getBackend().getReceived()) {
            if (call.path.endsWith(path)) {
                found.add(call);
            }
        }
        return found;
    }

    /** The swiping settings make the confirmed card the default one (a cancelled pick keeps it), the reader's field then shows it in front; the landscape pick has its own card. */
    @Test
    public void j54TheDefaultCardIsPickedInTheSettings() {
        startApp();
        open("com.miui.dalmedor.ui.settings.UniSettingsActivity");
        host.tap("刷卡设置");
        assertTrue(host.shows("指定刷卡卡片"));
        host.tap("指定刷卡卡片");
        host.tap("上海交通卡");
        host.tap("确定");
        host.tap("北京一卡通");
        host.tap("取消");
        List<String> texts = host.visibleTexts();
        assertEquals(texts.toString(), "默认卡，按时间切换", texts.get(texts.indexOf("上海交通卡") + 1));
        assertEquals(SPTC_AID, PreferenceUtils.getRfCardCacheData(app, false).getAid());
        host.tap("横屏刷卡");
        assertEquals("SwipingCardLandscapeSettingsActivity", host.screen());
        host.tap("横屏刷卡");
        host.tap("北京一卡通");
        assertEquals(BJT_AID, PreferenceUtils.getRfCardCacheData(app, true).getAid());
        host.top().onBackPressed();
        host.pump();
        nfc("com.miui.nfc.action.RF_ON", null, null);
        host.await(() -> "DoubleClickActivity".equals(host.screen()));
        assertEquals("DoubleClickActivity", host.screen());
        assertOnlyActivated(SPTC_AID, BJT_AID);
    }

    /** The reader's field opens the card page with its card activated; an event without an applet is ignored, the card's event shows the trade and the balance it carries. */
    @Test
    public void j58TheReadersEventsReachTheCardPage() {
        startApp();
        nfc("com.miui.nfc.action.RF_ON", null, null);
        host.await(() -> "DoubleClickActivity".equals(host.screen()));
        assertEquals("DoubleClickActivity", host.screen());
        assertOnlyActivated(BJT_AID, SPTC_AID);
        touchCard("上海交通卡");
        // Recharge field 800 (no amount) then the balance, 2000 fen.
        byte[] data = Coder.hexStringToBytes("00000320000007D0");
        nfc("com.miui.nfc.action.TRANSACTION", null, data);
        assertFalse(host.visibleTexts().contains("支付成功"));
        nfc("com.miui.nfc.action.TRANSACTION", SPTC_AID, data);
        assertTrue(host.visibleTexts().toString(), host.shows("支付成功"));
        assertEquals(2000, CardInfoManager.getInstance(app).getCardInfo(SPTC_AID).mCardBalance);
    }

    /** The smart pick's word that it picked no card (as the event service sends it) leaves the open card page and its card in front. */
    @Test
    public void j58ASmartPickOfNoCardKeepsTheCardPage() {
        startApp();
        nfc("com.miui.nfc.action.RF_ON", null, null);
        host.await(() -> "DoubleClickActivity".equals(host.screen()));
        assertOnlyActivated(BJT_AID, SPTC_AID);
        host.launch(SmartSelectCardCommunicateUtil.buildSmartSelectIntent(null, 0).setPackage(app.getPackageName()));
        assertEquals("DoubleClickActivity", host.screen());
        assertTrue(host.visibleTexts().toString(), host.shows("请靠近读卡器"));
        assertOnlyActivated(BJT_AID, SPTC_AID);
    }

    /** The shortcut settings pin shortcuts with their labels (a second one asked at once is refused as too quick, and pinned later); the transit one opens the card page. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void j59ShortcutsArePinnedWithTheirLabels() {
        startApp();
        open("com.miui.dalmedor.ui.settings.ShortcutSettingsActivity");
        host.tap("交通卡");
        clickRow("银行卡");
        clickRow("门卡");
        host.pump();
        assertEquals("操作太频繁，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("交通卡"), pinnedLabels());
        host.settle();
        host.tap("门卡");
        assertEquals(List.of("交通卡", "门卡"), pinnedLabels());
        host.launch(app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent());
        assertTrue(host.shows("请靠近读卡器"));
        // Both cards, each in its own picture (a transit card's picture stands for its name).
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        for (int i = 0; i < 60 && colours.size() < 2; i++) {
            host.pump();
            pictures(host.top().getWindow().getDecorView(), colours);
        }
        assertEquals(2, colours.size());
    }

    /** Out of the app, a card's event shows the island notice instead of the card page (the same event again at once is dropped); with simple swiping turned off the page opens. */
    @Test
    public void j61TheIslandNoticeFollowsATap() {
        startApp();
        goHome();
        Intent event = new Intent("com.miui.nfc.action.TRANSACTION").setPackage(app.getPackageName())
                .putExtra("com.miui.nfc.extras.AID", Coder.hexStringToBytes(SPTC_AID))
                .putExtra("com.miui.nfc.extras.DATA", Coder.hexStringToBytes("00000320000007D0"));
        app.startService(event);
        app.startService(event);
        host.pump();
        host.pump();
        host.await(() -> !shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
        List<Notification> notices = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, notices.size());
        assertTrue(notices.get(0).extras.getString("miui.focus.param.custom").contains("刷卡成功"));
        assertNull(host.top());
        open("com.miui.dalmedor.ui.settings.UniSettingsActivity");
        host.tap("简洁刷卡");
        goHome();
        nfc("com.miui.nfc.action.TRANSACTION", SPTC_AID, Coder.hexStringToBytes("00000320000007D0"));
        host.await(() -> "DoubleClickActivity".equals(host.screen()));
        assertEquals("DoubleClickActivity", host.screen());
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
    }

    /** With the scene pick on, the card swiped at each of two Wi-Fi places becomes the default card when the phone joins that place again; a place where no card was swiped changes nothing. */
    @Test
    public void j57TheCardUsedAtAWifiPlaceIsPickedThere() {
        backend.openScope("WIFI_BASED_CARD_SELECTION");
        backend.addProduct("SZT", "深圳通", SZT_AID, "440300", 0, 1000);
        installCard("SZT", SZT_AID, "44000000000789", 1500);
        joinWifi("02:00:00:00:00:01");
        startApp();
        open("com.miui.dalmedor.ui.settings.SwipingCardSettingsActivity");
        goHome();
        swipe(SPTC_AID);
        joinWifi("02:00:00:00:00:02");
        swipe(SZT_AID);
        joinWifi("02:00:00:00:00:03");
        assertEquals("", PreferenceUtils.getString(app, "wifi_action_record", ""));
        joinWifi("02:00:00:00:00:01");
        assertEquals(SPTC_AID, PreferenceUtils.getRfCardCacheData(app, false).getAid());
        joinWifi("02:00:00:00:00:02");
        assertEquals(SZT_AID, PreferenceUtils.getRfCardCacheData(app, false).getAid());
        assertTrue(PreferenceUtils.getString(app, "wifi_action_record", "").contains("\"type\":\"wifi\""));
        // A consent request the service does not answer is not taken as agreed.
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(stubs.device.Perception.CAPABILITY_AUTHORITY, null);
        assertFalse(com.miui.dalmedor.ui.settings.WifiPerceptionPickCardHelper.Companion.requestCtaPermission(app));
    }

    /** The phone joins the Wi-Fi access point and tells the apps. */
    private void joinWifi(String bssid) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setConnectionInfo(info);
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION));
        host.pump();
        host.pump();
    }

    /** A tap on the reader with the card's applet, out of the app. */
    private void swipe(String aid) {
        nfc("com.miui.nfc.action.TRANSACTION", aid, SPTC_AID.equals(aid) ? Coder.hexStringToBytes("00000320000007D0") : null);
        host.pump();
    }

    /** The balance service reads the transit cards on the phone and uploads their balances; a card the server offers that is not on the phone is left out. */
    @Test
    public void j79TheCardsBalancesAreUploaded() {
        backend.addProduct("SZT", "深圳通", SZT_AID, "440300", 0, 1000);
        startApp();
        app.startService(new Intent(app, UploadCardsBalanceService.class));
        host.await(() -> backend.getUploads("cardBalance") >= 2);
        assertEquals(2, backend.getUploads("cardBalance"));
        assertEquals("2345", backend.getKeyValue("cardBalance." + cplc + ".BJT"));
        assertEquals("800", backend.getKeyValue("cardBalance." + cplc + ".SPTC"));
    }

    /** A door card gets two places from the map (the same place again is not added twice); being at one of them makes the door card the one the reader gets. */
    @Test
    public void j56TheDoorCardIsPickedAtItsPlaces() {
        backend.openScope("ELECTRONIC_FENCE");
        MifareCardInfo door = new MifareCardInfo();
        door.mAid = DOOR_AID;
        door.mCardName = "门卡一";
        CardInfoManager.getInstance(app).put(door);
        startApp();
        open("com.miui.dalmedor.ui.settings.SwipingCardSettingsActivity");
        host.tap("智能选卡");
        assertTrue(host.shows("未设置地点"));
        placeHere("望京SOHO", 39.99, 116.47);
        host.tap("门卡一");
        host.tap("确定");
        assertEquals("SwipingCardLocationListActivity", host.screen());
        placeHere("国贸大厦", 39.91, 116.45);
        host.tap("添加地点");
        host.tap("确定");
        host.tap("添加地点");
        host.tap("确定");
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.containsAll(List.of("望京SOHO", "国贸大厦")));
        assertEquals(2, GeoFencingClient.getInstance().getFencesByAid(DOOR_AID).size());
        host.await(() -> "国贸大厦".equals(PreferenceUtils.getString(app, "PREF_KEY_ENTER_LOCATION", null))
                && DOOR_AID.equals(PreferenceUtils.getRfCardCacheData(app, false).getAid()));
        assertEquals("国贸大厦", PreferenceUtils.getString(app, "PREF_KEY_ENTER_LOCATION", null));
        assertEquals(DOOR_AID, PreferenceUtils.getRfCardCacheData(app, false).getAid());
    }

    /** The phone is at a place its geocoder names. */
    private void placeHere(String name, double latitude, double longitude) {
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(android.location.LocationManager.class)).simulateLocation(here);
        android.location.Address address = new android.location.Address(java.util.Locale.CHINA);
        address.setFeatureName(name);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        shadowOf(com.amap.api.services.core.Places.geocoder(app)).setFromLocation(List.of(address));
    }

    /** The pictures a config names are fetched ahead into the picture cache (a picture the server does not have is left out), and they decode. */
    @Test
    public void j80PicturesArePrefetched() {
        startApp();
        String door = "https://cdn.tsm.example/doorcard/DOOR_COPY.png";
        String vehicle = "https://cdn.tsm.example/vehicle/brand1/default.png";
        String missing = "https://cdn.tsm.example/doorcard/DOOR_COPY.gif";
        PreloadPictureWorker.enqueuePreload(app, List.of(door, vehicle, missing));
        PictureCache cache = PictureCache.getInstance(app);
        host.await(() -> cache.isCached(vehicle));
        assertTrue(cache.isCached(door) && cache.isCached(vehicle));
        assertFalse(cache.isCached(missing));
        android.graphics.Bitmap picture = android.graphics.BitmapFactory.decodeFile(new java.io.File(app.getFilesDir(), cache.toFileName(door)).getPath());
        assertEquals(48, picture.getWidth());
    }

    /** The user leaves the app: its screens close and its process goes to the background. */
    private void goHome() {
        for (Activity activity : host.activities()) {
            activity.finish();
        }
        host.pump();
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(List.of(process));
    }

    private List<String> pinnedLabels() {
        List<String> labels = new java.util.ArrayList<>();
        for (ShortcutInfo shortcut : app.getSystemService(ShortcutManager.class).getPinnedShortcuts()) {
            labels.add(shortcut.getShortLabel().toString());
        }
        return labels;
    }

    /** A tap on the row showing the text, without waiting for what follows. */
    private void clickRow(String text) {
        View row = find(host.top().getWindow().getDecorView(), text);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** A finger down and up on the card of the stack that shows the text. */
    private void touchCard(String text) {
        View stack = host.top().findViewById(R.id.content);
        View card = find(stack, text);
        int[] at = new int[2];
        int[] base = new int[2];
        card.getLocationInWindow(at);
        stack.getLocationInWindow(base);
        float x = at[0] - base[0] + card.getWidth() / 2f;
        float y = at[1] - base[1] + card.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        host.pump();
    }

    /** The colours of the card pictures shown under the view. */
    private static void pictures(View view, java.util.Set<Integer> colours) {
        if (view instanceof com.miui.dalmedor.ui.widget.SlideView && view.getBackground() instanceof android.graphics.drawable.BitmapDrawable) {
            colours.add(((android.graphics.drawable.BitmapDrawable) view.getBackground()).getBitmap().getPixel(0, 0));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            pictures(((ViewGroup) view).getChildAt(i), colours);
        }
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
