package start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miui.dalmedor.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.backend.BackendServer;
import stubs.backend.DoorCardRecords;
import stubs.nfc.MifareClassicCard;

import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Door-card jobs, each from its start on the start host's phone, with the products a test offers. */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DoorCardJobsTest {
    private StartHost host;
    private DoorCardRecords doors;

    @Before
    public void boot() throws Exception {
        host = new StartHost();
        host.boot();
        doors = host.getBackend().getState().doorCards();
        doors.addProduct("P_COPY", "门禁卡", 0, "A00000085803");
        doors.addProduct("P_BLANK", "空白卡", 1, "A00000085804");
        // The user agreed to the privacy terms when the app first started.
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.answerConsent(true);
    }

    @After
    public void stop() {
        if (host != null) {
            host.stop();
        }
    }

    private Activity open(String activity) {
        return host.launch(new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activity)));
    }

    private static MifareClassicCard card(int uid) {
        return new MifareClassicCard(new byte[]{(byte) (uid >> 24), (byte) (uid >> 16), (byte) (uid >> 8), (byte) uid});
    }

    /** On the card's intro: ticks the agreement box and taps 立即开通; the issued card is named. */
    private void openCard(String name) {
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        // The first card also brings the double-press guide, over or under the naming screen.
        host.await(() -> {
            if (host.top().findViewById(R.id.rename_card) != null) {
                return true;
            }
            if (host.visibleTexts().contains("知道了")) {
                host.tap("知道了");
            }
            return false;
        });
        rename(name);
    }

    /** Types the name on the naming screen and taps 完成; a name is kept once the screen has the server's answer and closes. */
    private void rename(String name) {
        ((EditText) host.top().findViewById(R.id.rename_card)).setText(name);
        host.tap("完成");
        if (!name.isEmpty()) {
            leave("MifareCardRenameActivity");
        }
    }

    /** Holds the card to the phone once the screen in front reads tags: its reader starts after the page's own work. */
    private void hold(Tag tag) {
        host.await(() -> shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).getEnabledActivity() == host.top());
        host.holdCard(tag);
    }

    /** Follows the app while a screen of the name is open: it closes once it has its answer. */
    private void leave(String screen) {
        host.await(() -> host.activities().stream().noneMatch(a -> a.getClass().getSimpleName().equals(screen)));
    }

    /** Copies the card held to the phone from the select screen and names it. */
    private void copy(MifareClassicCard card, String name) {
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("门禁卡");
        if (host.visibleTexts().contains("开启备份")) {
            host.tap("开启备份");
        }
        hold(card.tag());
        host.waitFor("立即开通");
        openCard(name);
    }

    /** The products the server offers are listed; each leads to its own way of adding a card. */
    @Test
    public void chooseHowToAdd() {
        doors.addProduct("P_LOCK", "智能门锁", 2, "A00000085805");
        Activity select = open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("门禁卡", "空白卡")));
        host.tap("空白卡");
        assertEquals("com.miui.dalmedor.ui.door.NewBlankCardGuideActivity", host.top().getClass().getName());
        host.top().finish();
        host.pump();
        host.tap("门禁卡");
        assertEquals("com.miui.dalmedor.ui.NewMifareCardActivity", host.top().getClass().getName());
        host.top().finish();
        host.pump();
        host.tap("智能门锁");
        host.waitFor("立即开通");
        assertEquals("DoorCardProductListActivity", host.screen());
        assertTrue(host.visibleTexts().contains("智能门锁"));
        // Without products the service is unavailable: the screen says so and offers a retry.
        doors.removeProducts();
        host.top().finish();
        select.finish();
        host.pump();
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("服务暂不可用"));
    }

    /** Each card held to the phone becomes a door card of its own; a card copied already is refused. */
    @Test
    public void copyACard() {
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("门禁卡");
        host.tap("开启备份");
        hold(card(0x11223344).tag());
        host.waitFor("立即开通");
        openCard("大门");
        copy(card(0x55667788), "车库");
        List<DoorCardRecords.Card> cards = doors.getCards(null, "ACTIVE");
        assertEquals(2, cards.size());
        assertEquals("11223344", cards.get(0).uid);
        assertEquals("大门", cards.get(0).name);
        assertEquals("A0000008580302", cards.get(1).aid);
        // The first card again: it is on the phone already.
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("门禁卡");
        hold(card(0x11223344).tag());
        host.await(() -> "卡片已开通".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("卡片已开通", ShadowToast.getTextOfLatestToast());
        assertEquals(2, doors.getCards(null, null).size());
    }

    /** A blank card is created on the phone, named, and written at the door's reader. */
    @Test
    public void blankCard() {
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("空白卡");
        host.tap("创建空白门卡");
        host.waitFor("立即开通");
        // A name left empty is refused.
        openCard("");
        assertEquals("名称无效", ShadowToast.getTextOfLatestToast());
        ((EditText) host.top().findViewById(R.id.rename_card)).setText("单元门");
        host.tap("完成");
        host.waitFor("立即写入");
        host.tap("立即写入");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("单元门", "请靠近读卡器")));
        open("com.miui.dalmedor.ui.door.NewBlankCardGuideActivity");
        host.tap("创建空白门卡");
        host.waitFor("立即开通");
        openCard("后门");
        host.waitFor("稍后写入");
        host.tap("稍后写入");
        List<DoorCardRecords.Card> cards = doors.getCards(null, "ACTIVE");
        assertEquals(Arrays.asList("单元门", "后门"), Arrays.asList(cards.get(0).name, cards.get(1).name));
        assertEquals("A0000008580402", cards.get(1).aid);
    }

    /**
     * A smart lock's link offers its product's card; a link without its token is not supported (its page exits,
     * with no retry).
     * The smart-lock products listed open the card of the one chosen.
     */
    @Test
    public void smartLockLink() {
        doors.addProduct("P_LOCK", "智能门锁", 2, "A00000085805").openCardUrl =
                "dalmedor://card?type=2&action=issue_mifare&product_id=P_LOCK";
        doors.addProduct("P_LOCK2", "车库门锁", 2, "A00000085806").openCardUrl =
                "dalmedor://card?type=2&action=issue_mifare&product_id=P_LOCK2";
        link("dalmedor://keycard?productId=P_LOCK");
        host.waitFor("暂不支持该门卡");
        List<String> shown = host.visibleTexts();
        assertTrue(shown.toString(), shown.contains("暂不支持该门卡") && shown.contains("退出") && !shown.contains("添加门卡"));
        host.tap("退出");
        assertNotEquals("DoorCardActionIssueActivity", host.screen());
        // A product the server does not know: its page offers only the retry.
        link("dalmedor://keycard?productId=P_NONE&token=TP_NONE");
        host.waitFor("添加门卡");
        assertEquals(host.visibleTexts().toString(), 1, Collections.frequency(host.visibleTexts(), "添加门卡"));
        host.top().finish();
        for (String product : Arrays.asList("P_LOCK", "P_LOCK2")) {
            link("dalmedor://keycard?productId=" + product + "&token=T" + product);
            host.waitFor("添加门卡");
            host.tap("添加门卡");
            if (product.equals("P_LOCK")) {
                host.waitFor("开启备份");
                host.tap("开启备份");
            }
            hold(card(product.hashCode()).tag());
            host.waitFor("立即开通");
            openCard(product);
        }
        List<DoorCardRecords.Card> cards = doors.getCards(null, "ACTIVE");
        assertEquals(Arrays.asList("P_LOCK", "P_LOCK2"), Arrays.asList(cards.get(0).product.productId, cards.get(1).product.productId));
        assertEquals("P_LOCK2", cards.get(1).name);
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("车库门锁");
        host.waitFor("立即开通");
        host.tap("智能门锁");
        host.tap("立即开通");
        assertEquals("CardIntroActivity", host.screen());
        assertEquals("P_LOCK", host.top().getIntent().getStringExtra("extra_door_card_product_id"));
        // When the server does not answer the link's access check, its page says the service is unavailable.
        host.getBackend().handle("api/%s/acl/checkServiceAccess", call -> BackendServer.Reply.status(500, null));
        link("dalmedor://keycard?productId=P_LOCK&token=TP_LOCK");
        host.waitFor("服务暂不可用");
        assertEquals("DoorCardActionIssueActivity", host.screen());
    }

    /** Each card of a column starts below the text of the name of the card over it. */
    private static void assertNamesShow(ViewGroup cards, int name) {
        assertTrue(cards.getChildCount() > 1);
        for (int i = 1; i < cards.getChildCount(); i++) {
            View over = cards.getChildAt(i - 1);
            TextView title = over.findViewById(name);
            assertTrue(title.getText() + " covered",
                    cards.getChildAt(i).getY() - over.getY() >= title.getBottom() - title.getPaddingBottom());
        }
    }

    private void link(String link) {
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /**
     * The three door cards on the phone are listed, each name clear of the card below, also with the first opened;
     * one is renamed (an empty name refused) and deleted. Runs with the Start command's graphics and screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void manageCards() {
        copy(card(0x01020304), "大门");
        copy(card(0x05060708), "车库");
        copy(card(0x090A0B0C), "信箱间");
        link("dalmedor://card?type=MIFARE_ENTRANCE&action=issue");
        host.waitFor("信箱间");
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("大门", "车库")));
        assertNamesShow(host.top().findViewById(R.id.list), R.id.card_name);
        host.tap("大门");
        // Opened, the lower cards show each name above the card below it, the last one's above the screen's bottom.
        View second = host.top().findViewById(R.id.bottomVisiableFirst), third = host.top().findViewById(R.id.bottomVisiableSecond);
        TextView title = second.findViewById(R.id.card_name);
        int name = title.getBottom() - title.getPaddingBottom();
        assertTrue(title.getText() + " covered",
                third.getY() - second.getY() >= name && ((View) third.getParent()).getHeight() - third.getY() >= name);
        // The first lower card starts below 更多设置, the last one's name above the screen's bottom.
        View more = host.top().findViewById(R.id.security_settings);
        int[] at = new int[2], first = new int[2], last = new int[2];
        more.getLocationOnScreen(at);
        second.getLocationOnScreen(first);
        third.getLocationOnScreen(last);
        assertTrue(first[1] >= at[1] + more.getHeight() && last[1] + name <= host.top().getWindow().getDecorView().getHeight());
        host.tap("更多设置");
        // The product names no app, so no app button shows.
        assertFalse(host.top().findViewById(R.id.btn_card_app).isShown());
        host.tap("修改门卡名称");
        host.waitFor("完成");
        rename("");
        assertEquals("名称无效", ShadowToast.getTextOfLatestToast());
        rename("前门");
        assertEquals("前门", doors.getCards(null, "ACTIVE").get(0).name);
        host.tap("删除门卡");
        host.tap("确定");
        host.waitFor("车库");
        assertEquals("门卡已删除", ShadowToast.getTextOfLatestToast());
        assertEquals("TERMINATED", doors.getCards(null, null).get(0).status);
        List<String> listed = host.visibleTexts();
        assertTrue(listed.toString(), listed.contains("车库") && !listed.contains("前门") && !listed.contains("大门"));
    }

    /**
     * A card is backed up to the cloud from its settings, deleted, and restored from the cloud, where two cards of the
     * user's former phone are listed too, each name in full, the third behind 查看更多卡片; one of those, restored through the
     * system's select action, then shows on the list. Runs with the Start command's graphics.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cloudBackup() {
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("门禁卡");
        host.tap("取消");
        hold(card(0x0C0D0E0F).tag());
        host.waitFor("立即开通");
        openCard("大门");
        // The user's former phone backed up two cards of its own and was then cleared.
        for (String name : Arrays.asList("车库", "信箱间")) {
            DoorCardRecords.Card old = doors.addCard("C_" + name, "CPLC_OLD", doors.getProduct("P_COPY"), "0F0F0F0F", null, name);
            old.status = "TERMINATED";
            old.backedUp = true;
        }
        link("dalmedor://card?type=MIFARE_ENTRANCE&action=issue");
        host.waitFor("更多设置");
        host.tap("更多设置");
        host.tap("立即备份");
        host.waitFor("删除备份");
        assertEquals("备份成功", ShadowToast.getTextOfLatestToast());
        assertTrue(doors.getCards(null, null).get(0).backedUp);
        host.tap("删除门卡");
        host.tap("确定");
        // With no card left, the select screen offers the ones in the cloud, each name in full.
        host.waitFor("云端门卡");
        for (String name : Arrays.asList("大门", "车库")) {
            ArrayList<View> shown = new ArrayList<>();
            host.top().getWindow().getDecorView().findViewsWithText(shown, name, View.FIND_VIEWS_WITH_TEXT);
            TextView title = (TextView) shown.get(0);
            assertTrue(name + " cut", title.getWidth() >= title.getPaint().measureText(name));
        }
        // The third card is behind 查看更多卡片.
        host.tap("查看更多卡片");
        assertTrue(host.visibleTexts().contains("信箱间"));
        host.tap("大门");
        host.tap("添加到本机");
        // Not agreed to the terms yet: the button does nothing.
        host.tap("立即开通");
        assertTrue(doors.getCards(null, "ACTIVE").isEmpty());
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        host.waitFor("开卡成功");
        List<DoorCardRecords.Card> cards = doors.getCards(null, "ACTIVE");
        assertEquals("大门", cards.get(0).name);
        assertTrue(cards.get(0).backedUp);
        host.tap("完成");
        host.waitFor("大门");
        // The system's action opens the select screen over the list, through the see-through launcher screen; the list
        // shows the card restored there once back.
        host.launch(new Intent("com.miui.tsmclient.action.DOOR_CARD_SELECT").setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        host.tap("车库");
        host.tap("添加到本机");
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        host.waitFor("开卡成功");
        host.tap("完成");
        host.await(() -> host.visibleTexts().contains("车库"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(Arrays.asList("大门", "车库")));
    }

    /**
     * The card is tried with the element's RF settings one by one at the reader, and the one that works is kept;
     * trying on before the card is ready offers to start over. Runs with the Start command's graphics.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void calibrate() throws Exception {
        copy(card(0x0A0A0A0A), "大门");
        link("dalmedor://card?type=MIFARE_ENTRANCE&action=issue");
        host.waitFor("更多设置");
        host.tap("更多设置");
        host.tap("门卡校准");
        host.tap("下一个参数");
        host.tap("重新校准");
        // The first parameter is on the card; the second and the third are tried in turn, once the guide has moved on to
        // the page that says its number.
        View next = host.waitFor("参数 1/4").findViewById(R.id.next);
        ViewPager guide = host.top().findViewById(R.id.guide_viewpager);
        for (int parameter = 1; parameter <= 3; parameter++) {
            host.await(next::isEnabled);
            assertTrue("下一个参数 is on again for parameter " + parameter, next.isEnabled());
            View page = guide.getChildAt(0);
            for (int i = 1; page.getLeft() != guide.getScrollX(); i++) {
                page = guide.getChildAt(i);
            }
            assertEquals("参数 " + parameter + "/4", ((TextView) page.findViewById(R.id.title)).getText().toString());
            if (parameter < 3) {
                // The user reads the page before tapping on (the button takes one tap in 850 ms of the wall clock).
                Thread.sleep(900);
                host.tap("下一个参数");
            }
        }
        host.tap("可以使用");
        host.waitFor("修改门卡名称");
        host.tap("门卡校准");
        assertTrue(host.visibleTexts().contains("门卡已校准，是否重新校准？"));
    }

    /**
     * The car keys a car maker bound to its car-key card are listed under the card; the cards' names show in the
     * list and in the spread double-press stack. Runs with the Start command's graphics.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void carKeyCardItems() {
        copy(card(0x0B0B0B0B), "大门");
        // The car maker's app put its car-key card on the phone and bound two keys to it, and a card for a second car.
        DoorCardRecords.Card car = doors.addCard("CK1", doors.getCards(null, "ACTIVE").get(0).cplc,
                doors.addProduct("P_CAR", "车钥匙卡", 5, "A00000085807"), null, null, "我的车");
        car.status = "ACTIVE";
        car.keys.add(new String[]{"K1", "主钥匙"});
        car.keys.add(new String[]{"K2", "备用钥匙"});
        doors.addCard("CK2", car.cplc, car.product, null, null, "家里的车").status = "ACTIVE";
        link("dalmedor://card?type=MIFARE_ENTRANCE&action=issue");
        host.waitFor("家里的车");
        assertNamesShow(host.top().findViewById(R.id.list), R.id.card_name);
        // On the double-press page a tap below the stack spreads the three cards.
        ViewGroup stack = host.launch(new Intent("com.miui.intent.action.DOUBLE_CLICK")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())).findViewById(R.id.content);
        long now = SystemClock.uptimeMillis();
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, stack.getHeight() - 10, 0));
        stack.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, stack.getHeight() - 10, 0));
        host.settle();
        assertNamesShow(stack, R.id.card_title);
        host.top().finish();
        host.pump();
        host.tap("我的车");
        host.tap("2把车钥匙");
        assertTrue(host.visibleTexts().containsAll(Arrays.asList("我的车", "主钥匙", "备用钥匙")));
        // The maker offers no way to add a key from here: the button does nothing.
        host.tap("添加车钥匙");
        assertEquals("com.miui.dalmedor.ui.door.KeyItemListActivity", host.top().getClass().getName());
    }

    /**
     * A community's card: the communities near the phone are offered, and the one chosen takes the user's identity,
     * the phone number it knows (a wrong code refused first) and the physical card, then issues.
     */
    @Test
    public void communityCard() {
        doors.addProduct("P_COMM", "社区门卡", 3, "A00000085808");
        doors.addCommunity("C1", "阳光小区", "P_COMM", 39.91, 116.39);
        doors.addCommunity("C2", "月亮花园", "P_COMM", 39.95, 116.45);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECEIVE_SMS);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("社区门卡");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.91);
        here.setLongitude(116.39);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        host.waitFor("月亮花园");
        host.tap("开启备份");
        host.tap("月亮花园");
        host.tap("申请开通");
        // The wallet app checks the user's identity.
        host.await(() -> host.outside().stream().anyMatch(o -> Intent.ACTION_VIEW.equals(o.getAction())));
        host.getBackend().getState().setIdentity("张三", "110101199001011234");
        host.answerOutside(Activity.RESULT_OK, null);
        host.waitFor("同意");
        host.tap("同意");
        ((EditText) host.top().findViewById(R.id.nextpay_verify_door_card_phone_number_et)).setText("13800138000");
        host.tap("获取验证码");
        host.await(() -> host.visibleTexts().stream().anyMatch(t -> t.endsWith("秒后重新获取")));
        host.top().findViewById(R.id.cb_agreement).performClick();
        EditText code = host.top().findViewById(R.id.nextpay_verify_door_card_code_et);
        code.setText("000000");
        host.tap("下一步");
        host.waitFor("重新输入");
        host.tap("重新输入");
        code.setText(host.getBackend().getState().getSmsCode("13800138000"));
        // The user types the code before tapping on: the button takes no tap within 1024 ms of the wall clock
        // (System.currentTimeMillis, which the host's clock does not move) after the one before.
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        host.tap("下一步");
        leave("VerifyMifareSmsActivity");
        hold(card(0x0D0D0D0D).tag());
        host.waitFor("立即开通");
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        host.waitFor("知道了");
        DoorCardRecords.Card card = doors.getCards(null, "ACTIVE").get(0);
        assertEquals(Arrays.asList("月亮花园", "P_COMM"), Arrays.asList(card.name, card.product.productId));
    }
}
