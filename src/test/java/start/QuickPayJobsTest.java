package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestThreads.onWorker;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.util.LocationHelper;
import com.miui.dalmedor.util.PreferenceUtils;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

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
    private static final String BJT_AID = "9156000014010001";
    private static final String SPTC_AID = "A00000000386980701";

    private Application app;
    private StartHost host;
    private State backend;
    private String cplc;

    @Before
    public void boot() throws Exception {
        if (System.getProperty("log") != null) { org.robolectric.shadows.ShadowLog.stream = System.out; }
        // A fresh phone: the app's singletons of an earlier test (card cache, activated card,
        // location helper) go; the location helper is made anew for this app, before threads
        // left from an earlier test make it for theirs.
        reset("com.miui.dalmedor.entity.CardInfoManager", "sInstance");
        reset("com.miui.tsmclient.service.ActivateRecord", "instance");
        host = new StartHost();
        app = host.boot();
        reset("com.miui.dalmedor.util.LocationHelper", "sInstance");
        LocationHelper.getInstance(app);
        backend = host.getBackend().getState();
        backend.addCity(new State.City("110000", "010", "北京", "beijing", 39.90, 116.40));
        backend.addCity(new State.City("310000", "021", "上海", "shanghai", 31.23, 121.47));
        backend.addProduct("BJT", "北京一卡通", BJT_AID, "110000", 0, 1000, 2000, 5000);
        backend.addProduct("SPTC", "上海交通卡", SPTC_AID, "310000", 2000, 3000, 5000);
        for (int i = 0; i < 3 && cplc == null; i++) {
            try {
                cplc = onWorker(() -> new CardInfo("DUMMY").getTerminal().getCPLC());
            } catch (java.util.concurrent.ExecutionException e) {
                // The app's own threads close the shared terminal at times while it connects.
            }
        }
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager locations = app.getSystemService(android.location.LocationManager.class);
        android.location.Location beijing = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        beijing.setLatitude(39.91);
        beijing.setLongitude(116.39);
        beijing.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(beijing);
        com.miui.dalmedor.util.PreferenceUtils.putBoolean(app, "key_trans_card_list_notice", true);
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
        SecureElement element = SecureElement.get(SecureElement.READER_ESE1);
        element.putResponse(aid, "00B09500", "0000000000000000" + "0101" + "0000"
                + String.format("%20s", number).replace(' ', '0') + "20240101" + "20401231" + "9000");
        element.putResponse(aid, "805C0002", String.format("%08X", balance) + "9000");
        element.putResponse(aid, "00B201C4", "0002" + "000000" + "000000C8" + "06" + "000000000001" + "20250301" + "081500" + "9000");
        backend.addIssued(cplc, "TRANSIT", cardType, "ISSUE", aid);
    }

    private Activity open(String activity) {
        return host.launch(new Intent().setClassName(app, activity));
    }

    /** The launcher, consent agreed: the card list, its cache built. */
    private void startApp() {
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        host.answerConsent(true);
        assertTrue(waitFor("北京一卡通"));
    }

    private boolean waitFor(String text) {
        for (int i = 0; i < 60 && !host.visibleTexts().contains(text); i++) {
            host.pump();
        }
        return host.visibleTexts().contains(text);
    }

    private String screen() {
        return host.top() == null ? null : host.top().getClass().getSimpleName();
    }

    private static boolean activated(String aid) {
        return SecureElement.get(SecureElement.READER_ESE1).isActivated(aid);
    }

    /** The card the reader gets is the first one (its activation runs in the app's daemon). */
    private void assertOnlyActivated(String aid, String other) {
        for (int i = 0; i < 20 && !activated(aid); i++) {
            host.pump();
        }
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

    /** J53: the double-press card page activates the card in front; a tap on the other card switches to it, one on the front card changes nothing. */
    @Test
    public void j53TheCardPageActivatesTheCardInFront() {
        startApp();
        host.launch(new Intent("com.miui.intent.action.DOUBLE_CLICK").setPackage(app.getPackageName())
                .putExtra("event_source", "double_click_power"));
        assertTrue(host.visibleTexts().toString(), waitFor("请靠近读卡器"));
        assertOnlyActivated(BJT_AID, SPTC_AID);
        touchCard("北京一卡通");
        assertOnlyActivated(BJT_AID, SPTC_AID);
        touchCard("上海交通卡");
        assertOnlyActivated(SPTC_AID, BJT_AID);
        assertEquals(SPTC_AID, PreferenceUtils.getString(app, "key_last_transit_card", null));
    }

    /** J54: the swiping settings make the confirmed card the default one (a cancelled pick keeps it), the reader's field then shows it in front; the landscape pick has its own card. */
    @Test
    public void j54TheDefaultCardIsPickedInTheSettings() {
        startApp();
        open("com.miui.dalmedor.ui.settings.UniSettingsActivity");
        host.tap("刷卡设置");
        assertTrue(waitFor("指定刷卡卡片"));
        host.tap("指定刷卡卡片");
        host.tap("上海交通卡");
        host.tap("确定");
        host.tap("北京一卡通");
        host.tap("取消");
        List<String> texts = host.visibleTexts();
        assertEquals(texts.toString(), "默认卡，按时间切换", texts.get(texts.indexOf("上海交通卡") + 1));
        assertEquals(SPTC_AID, PreferenceUtils.getRfCardCacheData(app, false).getAid());
        host.tap("横屏刷卡");
        assertEquals("SwipingCardLandscapeSettingsActivity", screen());
        host.tap("横屏刷卡");
        host.tap("北京一卡通");
        assertEquals(BJT_AID, PreferenceUtils.getRfCardCacheData(app, true).getAid());
        host.top().onBackPressed();
        host.pump();
        nfc("com.miui.nfc.action.RF_ON", null, null);
        assertEquals("DoubleClickActivity", screen());
        assertOnlyActivated(SPTC_AID, BJT_AID);
    }

    /** J58: the reader's field opens the card page with its card activated; an event without an applet is ignored, the card's event shows the trade and the balance it carries. */
    @Test
    public void j58TheReadersEventsReachTheCardPage() {
        startApp();
        nfc("com.miui.nfc.action.RF_ON", null, null);
        assertEquals("DoubleClickActivity", screen());
        assertOnlyActivated(BJT_AID, SPTC_AID);
        touchCard("上海交通卡");
        // Recharge field 800 (no amount) then the balance, 2000 fen.
        byte[] data = Coder.hexStringToBytes("00000320000007D0");
        nfc("com.miui.nfc.action.TRANSACTION", null, data);
        assertFalse(host.visibleTexts().contains("支付成功"));
        nfc("com.miui.nfc.action.TRANSACTION", SPTC_AID, data);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("支付成功"));
        assertEquals(2000, CardInfoManager.getInstance(app).getCardInfo(SPTC_AID).mCardBalance);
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
