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
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.service.IDalmeDorService;
import com.miui.dalmedor.service.ServiceCallback;
import com.miui.dalmedor.util.LocationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.backend.BackendServer;
import stubs.backend.State;
import stubs.se.SecureElement;

/**
 * The transit-card jobs after issue and recharge, from their starts, on a phone
 * in Beijing whose element holds a Beijing and a Shanghai card that the backend knows.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransitCardMoreJobsTest {

    private Application app;
    private StartHost host;
    private State backend;
    private String cplc;

    @Before
    public void boot() throws Exception {
        host = new StartHost();
        app = host.boot();
        backend = host.getBackend().getState();
        // The location helper is this app's, not an earlier test's.
        java.lang.reflect.Field helper = LocationHelper.class.getDeclaredField("sInstance");
        java.lang.reflect.Constructor<LocationHelper> create = LocationHelper.class.getDeclaredConstructor(Context.class);
        helper.setAccessible(true);
        create.setAccessible(true);
        helper.set(null, create.newInstance(app));
        cplc = TransitPurse.setUpPhone(host, app);
    }

    @After
    public void stop() {
        host.stop();
        SecureElement.resetAll();
    }

    private void installCard(String cardType, String aid, String number, int balance) {
        TransitPurse.install(backend, cplc, cardType, aid, number, balance);
    }

    private void installBoth() {
        TransitPurse.installBoth(backend, cplc);
    }

    private Activity startApp() {
        return TransitPurse.startApp(host, app);
    }

    private Activity link(String query) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dalmedor://card?" + query)).setPackage(app.getPackageName()));
    }


    /** Binds a service of the app as another app does; its binder. */
    private IBinder bind(String service) {
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent().setClassName(app, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.pump();
        return bound[0];
    }

    /** A caller asks the card service for the cards before the cache is built: NFC is off, then on. */
    @Test
    public void j71TheCacheLoaderSaysNfcIsOffThenLoads() throws Exception {
        installBoth();
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        List<Object> answers = new ArrayList<>();
        ServiceCallback callback = new ServiceCallback.Stub() {
            @Override
            public void onResult(Bundle result) {
                answers.add(result);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                answers.add(errorCode);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public String getId() {
                return "j71";
            }
        };
        IDalmeDorService service = (IDalmeDorService) bind("com.miui.tsmclient.service.DalmeDorService");
        service.setAutoSync(callback, true);
        // The platform starts the screen the service asks for.
        host.launch(shadowOf(app).getNextStartedActivity());
        assertTrue(host.visibleTexts().toString(), host.shows("请先打开 NFC"));
        assertEquals("CacheLoaderActivity", host.screen());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        host.tap("重试");
        host.await(() -> !answers.isEmpty());
        assertTrue(answers.toString(), answers.size() == 1 && answers.get(0) instanceof Bundle);
        service.setAutoSync(callback, true);
        host.await(() -> answers.size() >= 2);
        List<CardInfo> cards = ((Bundle) answers.get(1)).getParcelableArrayList("key_card_list");
        List<String> types = new ArrayList<>();
        for (CardInfo card : cards) {
            types.add(card.mCardType);
        }
        assertTrue(types.toString(), types.contains("BJT") && types.contains("SPTC"));
    }

    /** Scrolls each list of the screen down, as a finger does. */
    private void scrollDown() {
        java.util.List<android.view.View> views = new java.util.ArrayList<>();
        views.add(host.top().getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            android.view.View v = views.get(i);
            if (v instanceof androidx.recyclerview.widget.RecyclerView) {
                ((androidx.recyclerview.widget.RecyclerView) v).scrollBy(0, 3000);
            } else if (v instanceof android.view.ViewGroup) {
                for (int c = 0; c < ((android.view.ViewGroup) v).getChildCount(); c++) {
                    views.add(((android.view.ViewGroup) v).getChildAt(c));
                }
            }
        }
        host.pump();
    }


    /** The last call to the backend on the path, or null. */
    private BackendServer.Call lastCall(String path) {
        BackendServer.Call last = null;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            last = call.path.endsWith(path) ? call : last;
        }
        return last;
    }

    /**
     * Auto-recharge offers each card's amounts under its protocol (a card with no contract from its
     * recharge page's 开启自动充值, not the signed page); signing goes to the payment
     * app with the amount picked; a cancelled signing leaves the card's contract pending, a signed
     * one (the test's own call, with the account) is in force with the amount and threshold picked, and its result
     * page lists the card, merchant (the one the setting named) and channel under their labels above 完成;
     * from the card's recharge page, the signed page closes it after a confirm and offers 开启自动充值.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void j12AutoRechargeSignsThroughThePaymentApp() {
        installBoth();
        TransitPurse.installApp(app, "com.eg.android.AlipayGphone");
        startApp();
        TransitPurse.openRecharge(host, "上海交通卡");
        host.tap("开启自动充值");
        assertTrue(host.visibleTexts().toString(), host.shows("我已阅读并同意上海交通卡 自动充值协议"));
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("30", "50")));
        link("type=BJT&action=auto_recharge_setting");
        assertTrue(host.visibleTexts().toString(), host.shows("我已阅读并同意北京一卡通 自动充值协议"));
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("卡号：10000000000123", "扣款商户：交通卡自动充值", "10", "20", "50")));
        host.tap("20");
        View agree = host.top().findViewById(R.id.card_intro_chk_contracts);
        View sign = host.top().findViewById(R.id.auto_recharge_setting_btn_pay);
        assertFalse(sign.isEnabled());
        agree.performClick();
        assertTrue(sign.isEnabled());
        sign.performClick();
        host.pump();
        assertEquals("AutoRechargeSelectorPayActivity", host.screen());
        tapPay();
        BackendServer.Call signParam = lastCall("merchantDeduct/generateSignParam");
        assertEquals("BJT/2/1000/ALIPAY", signParam.param("cardName") + "/" + signParam.param("feeId") + "/"
                + signParam.param("threshold") + "/" + signParam.param("deductChannel"));
        assertTrue(host.outside().get(host.outside().size() - 1).getData().toString().startsWith("alipays://"));
        host.answerOutside(Activity.RESULT_CANCELED, null);
        host.await(() -> lastCall("merchantDeduct/querySignResult") != null);
        assertEquals("AutoRechargeSettingActivity", host.screen());
        assertTrue(lastCall("merchantDeduct/querySignResult") != null);
        assertEquals("false", backend.getContract("BJT").get("valid"));
        sign.performClick();
        host.pump();
        tapPay();
        backend.signContract("BJT", "招商银行", "8866");
        host.answerOutside(Activity.RESULT_OK, null);
        assertTrue(host.visibleTexts().toString(), host.shows("余额低于10元时，将自动充值20元"));
        assertEquals("{threshold=1000, feeId=2, valid=true, deductChannel=ALIPAY, bankShortName=招商银行, cardTailNum=8866}", backend.getContract("BJT").toString());
        assertEquals(Arrays.asList("余额低于10元时，将自动充值20元", "卡片名称", "北京一卡通", "卡号", "10000000000123",
                "扣款商户", "交通卡自动充值", "扣款渠道", "支付宝", "完成"), host.visibleTexts().subList(0, 10));
        host.tap("完成");
        assertEquals("AutoRechargeSettingActivity", host.screen());
        link("type=BJT&action=recharge");
        assertTrue(host.visibleTexts().toString(), host.shows("自动充值已开启"));
        host.tap("自动充值已开启");
        assertTrue(host.visibleTexts().toString(), host.shows("关闭自动充值"));
        assertEquals("AutoRechargeDeductSignedActivity", host.screen());
        host.tap("关闭自动充值");
        host.tap("确定");
        host.await(() -> "自动充值已关闭".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("false", backend.getContract("BJT").get("valid"));
        assertTrue(host.visibleTexts().toString(), host.shows("开启自动充值"));
    }

    /** Taps 立即支付 and follows the app until it opens the payment app (at most 90 turns), as the page waits for its sign. */
    private void tapPay() {
        int opened = host.outside().size();
        host.tap("立即支付");
        host.await(() -> host.outside().size() != opened);
    }

    /** The deduct channels lead to the contracts signed through one, and a contract is closed after a confirm. */
    @Test
    public void j13AContractIsClosedFromItsChannel() {
        installBoth();
        backend.saveContract("BJT", contract("ALIPAY"));
        backend.saveContract("SPTC", contract("ALIPAY"));
        startApp();
        host.launch(new Intent().setClassName(app, "com.miui.dalmedor.ui.settings.UniSettingsActivity"));
        host.tap("自动充值管理");
        assertTrue(host.visibleTexts().toString(), host.shows("支付宝"));
        assertFalse(host.visibleTexts().contains("暂无可用的扣款渠道"));
        host.tap("支付宝");
        assertTrue(host.shows("交通卡自动充值"));
        host.tap("交通卡自动充值");
        assertEquals("AutoRechargeManagementDetailActivity", host.screen());
        assertTrue("each value after its label: " + host.visibleTexts(), java.util.Collections.indexOfSubList(host.visibleTexts(), Arrays.asList("扣款商户", "交通卡自动充值", "卡片名称", "BJT")) >= 0);
        host.tap("关闭自动充值");
        host.tap("取消");
        assertEquals("AutoRechargeManagementDetailActivity", host.screen());
        assertTrue(backend.getContract("BJT") != null);
        host.tap("关闭自动充值");
        host.tap("确定");
        host.await(() -> "AutoRechargeManagementActivity".equals(host.screen()));
        assertEquals("AutoRechargeManagementActivity", host.screen());
        assertNull(backend.getContract("BJT"));
        assertTrue(backend.getContract("SPTC") != null);
    }

    private static Map<String, String> contract(String channel) {
        Map<String, String> contract = new HashMap<>();
        contract.put("threshold", "1000");
        contract.put("feeId", "2");
        contract.put("valid", "true");
        contract.put("deductChannel", channel);
        contract.put("bankShortName", "招商银行");
        contract.put("cardTailNum", "8866");
        return contract;
    }

    /**
     * The card's more settings pick the city its swipes are set up for, from the provinces the
     * backend lists; with NFC off the city is not set.
     */
    @Test
    public void j15TheCardsSwipeCityIsChosen() throws Exception {
        installBoth();
        backend.addConfig("ALL_CITY_LIST", "ALL_CITY_LIST", "ALL",
                "[{\"province\":\"北京\",\"cityList\":[{\"city\":\"北京\",\"code\":\"010\"}]},"
                + "{\"province\":\"江苏\",\"cityList\":[{\"city\":\"南京\",\"code\":\"025\"},{\"city\":\"苏州\",\"code\":\"0512\"}]}]");
        startApp();
        host.tap("北京一卡通");
        assertTrue(host.shows("更多设置"));
        host.tap("更多设置");
        assertTrue(host.visibleTexts().toString(), host.shows("刷卡城市"));
        // Offline (the backend's port closed) the city list's failure says so in the app's words.
        host.network(false);
        host.tap("刷卡城市");
        host.await(() -> "网络不可用".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("网络不可用", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        host.network(true);
        host.tap("刷卡城市");
        assertTrue(host.visibleTexts().toString(), host.shows("江苏"));
        host.tap("江苏");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("南京", "苏州")));
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
        host.tap("苏州");
        assertEquals("ChooseCityActivity", host.screen());
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        host.tap("南京");
        assertEquals("MoreSettingsPreferenceActivity", host.screen());
        List<String> texts = host.visibleTexts();
        assertEquals(texts.toString(), "南京", texts.get(texts.indexOf("刷卡城市") + 1));
        host.await(() -> lastCall("spcard/uploadCardLocation") != null);
        assertEquals("025", lastCall("spcard/uploadCardLocation").param("cityCode"));
    }

    /**
     * A card moves off this phone from its more settings, once its protocol is accepted; the
     * cloud keeps it with its balance and number and the card list offers to move it in again,
     * under its group's title.
     */
    @Test
    public void j17ACardMovesOffThisPhoneToTheCloud() {
        installBoth();
        startApp();
        host.tap("上海交通卡");
        assertTrue(host.shows("更多设置"));
        host.tap("更多设置");
        assertTrue(host.shows("刷卡城市"));
        scrollDown();
        host.tap("迁出卡片");
        assertTrue(host.shows("确认转出"));
        assertFalse("off until the box is ticked", findButton("确认转出").isEnabled());
        View agree = host.top().findViewById(R.id.nextpay_transfer_out_chk_contracts);
        agree.performClick();
        agree.performClick();
        assertFalse(findButton("确认转出").isEnabled());
        agree.performClick();
        host.tap("确认转出");
        assertTrue(host.visibleTexts().toString(), host.shows("迁出成功"));
        assertEquals("TRANSFER_OUT", lastCall("se/createSession").param("purpose"));
        State.IssuedCard sptc = backend.getIssued(cplc, "TRANSIT").get(1);
        assertEquals("SPTC:CLOUD", sptc.cardId + ":" + sptc.status);
        assertEquals("800", backend.getKeyValue("balance/" + cplc + "/SPTC"));
        assertTrue(backend.getKeyValue("file15/" + cplc + "/SPTC"), backend.getKeyValue("file15/" + cplc + "/SPTC").contains("31000000000456"));
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        assertTrue(host.shows("余额 8.00 元"));
        List<String> texts = host.visibleTexts();
        assertEquals("only the Beijing card is on the phone: " + texts, 1, java.util.Collections.frequency(texts, "已开通"));
        assertEquals("the cloud row's group title has words: " + texts, app.getString(R.string.card_holder_cloud_card_title), texts.get(texts.indexOf("余额 8.00 元") - 1));
        int row = texts.indexOf("余额 8.00 元");
        assertEquals("the cloud row names the phone it left and offers the move-in: " + texts, Arrays.asList(app.getString(R.string.nextpay_card_device, android.os.Build.DEVICE),
                app.getString(R.string.card_list_transfer)), texts.subList(row + 2, row + 4));
        host.tap("余额 8.00 元");
        assertTrue(host.visibleTexts().toString(), host.shows("立即转入"));
        assertEquals("TransferInIntroActivity", host.screen());
    }

    private android.widget.TextView findButton(String text) {
        List<View> views = new ArrayList<>(Arrays.asList(host.top().getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            if (v instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) v).getText())) {
                return (android.widget.TextView) v;
            }
            for (int c = 0; v instanceof android.view.ViewGroup && c < ((android.view.ViewGroup) v).getChildCount(); c++) {
                views.add(((android.view.ViewGroup) v).getChildAt(c));
            }
        }
        return null;
    }

    /**
     * A card of this city that another phone moved to the cloud is the recommended card; its
     * 立即转入 opens the move-in: its intro, the protocol, then the move-in page, whose paid order
     * moves it in with the balance and number it kept; the cloud no longer lists it.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void j16ACardMovesInFromTheCloud() {
        installCard("SPTC", SPTC_AID, "31000000000456", 800);
        String other = cplc.substring(0, cplc.length() - 2) + "FF";
        backend.addIssued(other, "TRANSIT", "BJT", "ISSUE", BJT_AID).status = "CLOUD";
        backend.putKeyValue("device/" + other, "Phone 12");
        State.Order shiftIn = backend.addOrder("BJT", other, "", 0, "SHIFT_IN");
        shiftIn.status = "paid";
        backend.putKeyValue("cloudOrder/" + other + "/BJT", shiftIn.orderId);
        backend.putKeyValue("balance/" + other + "/BJT", "1250");
        backend.putKeyValue("file15/" + other + "/BJT", "0000000000000000" + "0101" + "0000" + "00000041270000003316" + "20240101" + "20401231");
        backend.addIssued(cplc.substring(0, cplc.length() - 2) + "FE", "TRANSIT", "SPTC", "ISSUE", SPTC_AID); // active on another phone
        startApp();
        host.waitFor("已开通");
        assertEquals("no cloud row for the card active on another phone: " + host.visibleTexts(), 1, java.util.Collections.frequency(host.visibleTexts(), "上海交通卡"));
        host.tap("立即转入");
        assertEquals("TransferInIntroActivity", host.screen());
        assertTrue(host.shows("余额 12.50 元"));
        host.tap("立即转入");
        assertTrue(host.shows("立即开通"));
        assertFalse(findButton("立即开通").isEnabled());
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        assertTrue(host.shows("12.50元"));
        assertEquals("RechargeActivity", host.screen());
        assertTrue("each amount after its label: " + host.visibleTexts(), java.util.Collections.indexOfSubList(host.visibleTexts(), Arrays.asList("转入余额", "12.50元", "转入手续费", "0.00元")) >= 0);
        assertEquals("the paid order's button moves the card in", "立即转入", ((android.widget.Button) host.top().findViewById(R.id.nextpay_card_recharge_btn_pay)).getText().toString());
        host.top().findViewById(R.id.nextpay_card_recharge_btn_pay).performClick();
        // The first card on the phone brings the double-press guide over the result.
        if (host.shows("知道了") || host.shows("知道了")) {
            host.tap("知道了");
        }
        assertTrue(host.activities() + " " + host.visibleTexts().toString(), host.shows("转入成功"));
        List<String> sessions = new ArrayList<>();
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            if (call.path.endsWith("se/createSession") && !"SYNC".equals(call.param("purpose"))) {
                sessions.add(call.param("purpose"));
            }
        }
        assertEquals("[TRANSFER_IN]", sessions.toString());
        assertEquals("[BJT:MOVED]", backend.getIssued(other, "TRANSIT").stream().map(c -> c.cardId + ":" + c.status).collect(java.util.stream.Collectors.toList()).toString());
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        host.shows("已开通");
        assertFalse(host.visibleTexts().toString(), host.visibleTexts().contains("立即转入"));
        assertTrue("the number it left with: " + host.visibleTexts(), host.visibleTexts().contains("41270000003316"));
        host.tap("北京一卡通");
        assertTrue(host.visibleTexts().toString(), host.shows("余额 12.50 元"));
        assertEquals("IssuedTransCardListActivity", host.screen());
        host.launch(new Intent().setClassName(app, "com.miui.dalmedor.ui.IssuedTransCardListActivity"));
        host.await(() -> TransitCardJobsTest.pictureColours(host.top()).size() == 2);
        assertEquals("each card in its own picture", 2, TransitCardJobsTest.pictureColours(host.top()).size());
    }

    /**
     * A paid recharge that was not written to the card (an order the test places, paid)
     * is finished by the auto-repair, reached from the settings link, after a first start is
     * cancelled; the card's balance grows by its amount. The recharge page prices the card on the
     * phone without the issue fee (the cashier's amount).
     */
    @Test
    public void j64TheAutoRepairFinishesAPaidRecharge() {
        installBoth();
        startApp();
        TransitPurse.openRecharge(host, "上海交通卡");
        assertTrue(host.visibleTexts().toString(), host.shows("30"));
        host.tap("30");
        assertTrue(host.visibleTexts().toString(), host.shows("30.00元"));
        host.top().onBackPressed();
        State.Order order = backend.addOrder("SPTC", cplc, "2", 3000, "RECHARGE");
        order.status = "paid";
        link("type=SPTC&action=uni_settings");
        scrollDown();
        host.tap("问题修复");
        host.tap("立即修复");
        host.tap("取消");
        host.tap("立即修复");
        host.tap("确定");
        host.waitFor("修复完成");
        assertTrue(host.visibleTexts().toString(), host.shows("修复完成"));
        assertEquals("finished", order.status);
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        host.tap("上海交通卡");
        assertTrue(host.visibleTexts().toString(), host.shows("余额 38.00 元"));
    }

    /** Simple card swipe is on and the user left the app: the reader's trades come as notices. */
    private void awayWithSimpleSwipe() {
        android.provider.Settings.Secure.putInt(app.getContentResolver(), "key_simple_card_swipe_switch", 1);
        android.app.ActivityManager.RunningAppProcessInfo away = new android.app.ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        away.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(List.of(away));
    }

    /** The phone is at this place now. */
    private void at(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
    }

    /** A tap of the Shanghai card at a reader, which leaves the balance on it: the NFC controller hands the trade to the app's event service. */
    private String tapSptc(int balance, int fare) {
        byte[] data = com.dalmedor.smartcard.Coder.hexStringToBytes(String.format("%08X%08X", fare + 800, balance));
        SecureElement.get(SecureElement.READER_ESE1).putResponse(SPTC_AID, "805C0002", String.format("%08X9000", balance));
        app.startService(new Intent("com.miui.nfc.action.TRANSACTION").setPackage(app.getPackageName())
                .putExtra("com.miui.nfc.extras.AID", com.dalmedor.smartcard.Coder.hexStringToBytes(SPTC_AID))
                .putExtra("com.miui.nfc.extras.DATA", data));
        android.app.NotificationManager notices = app.getSystemService(android.app.NotificationManager.class);
        for (int i = 0; i < 20; i++) {
            host.pump();
            android.app.Notification trip = shadowOf(notices).getNotification(7);
            if (trip != null) {
                notices.cancelAll();
                return String.valueOf(trip.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    /**
     * Taps of a card at stations give the trip's notices: entering at one, leaving at another
     * with the fare; a tap away from any station ends with the plain notice.
     */
    @Test
    public void j21TapsAtStationsGiveTheTripsNotices() {
        installBoth();
        backend.getProduct("SPTC").extra = "{\"balanceCard\":true,\"supportTradeRemind\":true,\"allowQuerySiteInfo\":true}";
        backend.putKeyValue("site/人民广场", "31.2330,121.4750");
        backend.putKeyValue("site/静安寺", "31.2230,121.4460");
        startApp();
        awayWithSimpleSwipe();
        at(31.2331, 121.4751);
        assertEquals("进站", tapSptc(2000, 0));
        at(31.2231, 121.4461);
        assertEquals("人民广场 → 静安寺，扣费3.00元", tapSptc(1700, 300));
        at(31.30, 121.60);
        assertEquals("出站，扣费2.00元", tapSptc(1500, 200));
        assertEquals("SPTC", lastCall("transitCard/querySiteInfo").param("cardName"));
    }

    /**
     * Each tap of a card under contract schedules the auto-recharge work; its own run a minute
     * later leaves a card above the contract's threshold alone and
     * has the contract recharge one below it: the deduct of the contract's fee, once paid (the
     * test's own call), is loaded onto the card, and the notice says the new balance.
     */
    @Test
    public void j14ALowBalanceOrdersTheContractsRecharge() throws Exception {
        installBoth();
        backend.saveContract("SPTC", contract("ALIPAY"));
        startApp();
        awayWithSimpleSwipe();
        android.app.NotificationManager notices = app.getSystemService(android.app.NotificationManager.class);
        java.util.function.Supplier<androidx.work.WorkInfo.State> worker = () -> com.google.common.util.concurrent.Futures.getUnchecked(
                androidx.work.WorkManager.getInstance(app).getWorkInfosForUniqueWork("AUTO_RECHARGE_WORKER")).get(0).getState();
        for (int balance : new int[] {2000, 500}) {
            tapSptc(balance, 200);
            assertEquals(androidx.work.WorkInfo.State.ENQUEUED, worker.get());
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
            host.await(() -> worker.get() == androidx.work.WorkInfo.State.SUCCEEDED);
            assertEquals(androidx.work.WorkInfo.State.SUCCEEDED, worker.get());
            assertEquals(balance == 500 ? 1 : 0, backend.getOrders("SPTC").size());
        }
        State.Order deduct = backend.getOrders("SPTC").get(0);
        assertEquals("DEDUCT:5000:waitingpay", deduct.type + ":" + deduct.amount + ":" + deduct.status);
        deduct.status = "paid";
        host.await(() -> shadowOf(notices).getNotification(2) != null);
        assertEquals("已自动充值50.00元，当前余额55.00元", String.valueOf(shadowOf(notices).getNotification(2).extras.getCharSequence(android.app.Notification.EXTRA_TEXT)));
    }

    /**
     * A gift link for the Shanghai card offers that card, not the first of its group; the
     * free button waits for the protocol, then the card's free order is placed (paid, nothing to
     * pay) and its intro issues the card, which opens with nothing on it.
     */
    @Test
    public void j19AGiftOffersItsOwnCard() {
        installCard("BJT", BJT_AID, "10000000000123", 2345);
        startApp();
        link("type=SPTC&action=giveCard");
        assertTrue(host.visibleTexts().toString(), host.shows("免费领取"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("上海交通卡"));
        assertFalse(host.visibleTexts().contains("北京一卡通"));
        assertFalse(findButton("免费领取").isEnabled());
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("免费领取");
        host.await(() -> !backend.getOrders("SPTC").isEmpty());
        State.Order order = backend.getOrders("SPTC").get(0);
        assertEquals("SPTC:0:paid", order.cardName + ":" + order.amount + ":" + order.status);
        assertEquals("CardIntroActivity", host.screen());
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        assertTrue(TransitPurse.issued(host, backend, cplc, "SPTC"));
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        host.tap("上海交通卡");
        assertTrue(host.visibleTexts().toString(), host.shows("余额 0.00 元"));
    }

    /**
     * A card is returned from its more settings as its product says: the Shanghai card in its
     * issuer's app, the Beijing card in the wallet to the refund account typed in (a short phone
     * number keeps Next off), which the server gets before the card goes.
     */
    @Test
    public void j18ACardIsReturnedToItsRefundAccountOrInItsIssuersApp() {
        installBoth();
        backend.getProduct("BJT").refundChannels = "[{\"mode\":\"ACCOUNT\",\"name\":\"BANK\",\"desc\":\"退至银行账户\"}]";
        backend.getProduct("SPTC").returnApp = "{\"appName\":\"上海交通\",\"appRedirect\":\"com.example.sptc\"}";
        startApp();
        returnFromMoreSettings("上海交通卡");
        assertTrue(host.visibleTexts().contains("该卡需在上海交通中退卡，请前往上海交通操作"));
        host.tap("退卡");
        assertEquals("market://details?id=com.example.sptc", host.outside().get(0).getDataString());
        for (int i = 0; i < 3; i++) {
            host.top().onBackPressed();
            host.pump();
        }
        returnFromMoreSettings("北京一卡通");
        assertEquals("ReturnCardAccountUpdateActivity", host.screen());
        ((android.widget.EditText) host.top().findViewById(R.id.edit_name)).setText("张三");
        ((android.widget.EditText) host.top().findViewById(R.id.edit_account)).setText("zhang@example.com");
        android.widget.EditText phone = host.top().findViewById(R.id.edit_phone_number);
        phone.setText("1380013800");
        assertFalse(host.top().findViewById(R.id.btn_next).isEnabled());
        phone.setText("13800138000");
        host.tap("下一步");
        assertTrue(host.shows("确认退款账户"));
        host.tap("确认退卡");
        assertTrue(host.visibleTexts().toString(), host.shows("退卡成功"));
        assertEquals("INTERNAL_RETURN", lastCall("se/createSession").param("purpose"));
        assertEquals("zhang@example.com", backend.getRefundAccount("BJT").get("payAccount"));
        host.tap("完成");
        assertEquals("IssuedTransCardListActivity", host.screen());
    }

    /** From the card list: the card, 更多设置, 退卡 and its notice's 确认退卡. */
    private void returnFromMoreSettings(String card) {
        host.tap(card);
        assertTrue(host.shows("更多设置"));
        host.tap("更多设置");
        host.shows("刷卡城市");
        scrollDown();
        host.tap("退卡");
        host.tap("确认退卡");
        host.pump();
    }

    /**
     * The account's transit cards screen lists this phone's card and one entry that opens the
     * cards on other phones, each under its phone's name with its status; this phone's card stays out.
     */
    @Test
    public void j20CardsOnOtherPhonesShowUnderTheirPhones() throws Exception {
        installCard("BJT", BJT_AID, "10000000000123", 2345);
        String[] others = {cplc.substring(0, cplc.length() - 2) + "FE", cplc.substring(0, cplc.length() - 2) + "FF"};
        backend.addIssued(others[0], "TRANSIT", "SPTC", "ISSUE", SPTC_AID);
        backend.putKeyValue("device/" + others[0], "Phone 12");
        backend.addIssued(others[1], "TRANSIT", "BJT", "ISSUE", BJT_AID).status = "TERMINATED";
        backend.putKeyValue("device/" + others[1], "Phone 10");
        startApp();
        host.launch(new Intent(app, com.miui.dalmedor.ui.account.AccountCardsEntryActivity.class));
        assertTrue(host.visibleTexts().toString(), host.shows("其他设备上的交通卡"));
        host.tap("其他设备上的交通卡");
        assertTrue(host.visibleTexts().toString(), host.shows("Phone 10"));
        List<String> texts = host.visibleTexts();
        assertEquals("AccountTransitCardListActivity", host.screen());
        assertEquals(texts.toString(), Arrays.asList("Phone 12", "上海交通卡", "ACTIVE", "Phone 10", "北京一卡通", "TERMINATED"),
                texts.subList(texts.indexOf("Phone 12"), texts.indexOf("Phone 12") + 6));
        assertEquals(texts.toString(), 1, java.util.Collections.frequency(texts, "北京一卡通"));
        // With the backend unreachable (its port closed) the screen says so in the app's words, not the connection's.
        host.network(false);
        host.launch(new Intent(app, com.miui.dalmedor.ui.account.AccountCardsEntryActivity.class));
        host.await(() -> "网络不可用".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals("网络不可用", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
