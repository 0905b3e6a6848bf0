package start;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import stubs.backend.DoorCardRecords;
import stubs.nfc.MifareClassicCard;

import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** Copies the card held to the phone from the select screen, up to the issue result. */
    private void copy(MifareClassicCard card) {
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("门禁卡");
        host.holdCard(card.tag());
        host.waitFor("立即开通");
        host.tap("立即开通");
        host.waitFor("知道了");
    }

    /** J29: the products the server offers are listed; each leads to its own way of adding a card. */
    @Test
    public void chooseHowToAdd() {
        Activity select = open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("门禁卡", "空白卡")));
        host.tap("空白卡");
        assertEquals("com.miui.dalmedor.ui.door.NewBlankCardGuideActivity", host.top().getClass().getName());
        host.top().finish();
        host.pump();
        host.tap("门禁卡");
        assertEquals("com.miui.dalmedor.ui.NewMifareCardActivity", host.top().getClass().getName());
        // Without products the service is unavailable: the screen says so and offers a retry.
        doors.removeProducts();
        host.top().finish();
        select.finish();
        host.pump();
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("服务暂不可用"));
    }

    /** J30: each card held to the phone becomes a door card of its own; a card copied already is refused. */
    @Test
    public void copyACard() {
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("门禁卡");
        host.tap("开启备份");
        host.holdCard(card(0x11223344).tag());
        host.waitFor("立即开通");
        host.tap("立即开通");
        host.waitFor("知道了");
        copy(card(0x55667788));
        assertEquals(2, doors.getCards(null, "ACTIVE").size());
        assertEquals("11223344", doors.getCards(null, "ACTIVE").get(0).uid);
        assertEquals("A0000008580302", doors.getCards(null, "ACTIVE").get(1).aid);
        // The first card again: it is on the phone already.
        open("com.miui.dalmedor.ui.door.DoorCardSelectActivity");
        host.tap("门禁卡");
        host.holdCard(card(0x11223344).tag());
        host.waitFor("never");
        assertEquals("卡片已开通", ShadowToast.getTextOfLatestToast());
        assertEquals(2, doors.getCards(null, null).size());
    }
}
