package start;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Bundle;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoManager;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.model.CacheModel;
import com.miui.dalmedor.model.CardQueryService;
import com.miui.dalmedor.model.ModelBase;
import com.miui.dalmedor.service.MiSeOpenService;
import com.miui.dalmedor.service.MiTransitOpenService;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.model.ServiceResult;
import com.miui.tsmclient.open.IMiTransitOpenService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.push.PushManager;
import cn.gov.gallador.dcep.semanager.SeSdkOpenService;
import cn.gov.gallador.dcep.semanager.SeSdkService;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;
import seopen.ISeOpenService;
import stubs.backend.State;
import stubs.se.SecureElement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.TestThreads.onWorker;

/** The secure-element jobs from their starts: versions, the open services, the APDU step-through. */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SecureElementJobsTest {
    private static final String PARTNER = "com.partner.transit";
    private final StartHost host = new StartHost();

    @After
    public void stop() {
        AppEnvironment.setPreviewMode(false);
        host.stop();
        SecureElement.resetAll();
        // The card cache outlives the test's application; the next test starts with none.
        CardInfoManager.getInstance(RuntimeEnvironment.getApplication()).clear();
    }

    /** The companion whose newer release the server holds asks for an update; the wallet is current. */
    @Test
    public void versionsCompareTheInstalledAppsWithTheReleasesTheServerHolds() throws Exception {
        Application app = host.boot();
        host.getBackend().getState().publishRelease("com.miui.nextpay", 99999, "9.9.9");
        host.launch(new Intent().setComponent(new ComponentName(app, "com.miui.dalmedor.check.version.CheckVersionActivity")));
        host.waitFor("立即更新");
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.contains("当前版本：1.4.25") && texts.contains("已是最新版本"));
        assertEquals(texts.toString(), 1, Collections.frequency(texts, "立即更新"));
    }

    /** The partner app as the calling package, signed with the certificate the server holds for it (or another). */
    private void partnerCalls(Application app, String registeredSign) {
        shadowOf(app.getPackageManager()).setPackagesForUid(Binder.getCallingUid(), PARTNER, app.getPackageName());
        PackageInfo partner = new PackageInfo();
        partner.packageName = PARTNER;
        partner.signatures = new Signature[] {new Signature("3082010a0282010100c0ffee")};
        shadowOf(app.getPackageManager()).installPackage(partner);
        host.getBackend().getState().registerServiceProvider(PARTNER, registeredSign);
    }

    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static int code(String answer) {
        return JsonParser.parseString(answer).getAsJsonObject().get("resultCode").getAsInt();
    }

    /** A trusted partner installs and reads its applet under its sessions; an untrusted one is refused. */
    @Test
    public void partnerAppsRunSeOperationsThroughTheOpenService() throws Exception {
        Application app = host.boot();
        partnerCalls(app, "3082010A0282010100C0FFEE");
        ISeOpenService se = ISeOpenService.Stub.asInterface(Robolectric.setupService(MiSeOpenService.class).onBind(new Intent()));
        assertEquals(0, code(onWorker(() -> se.executeSeOperation(params("spId", PARTNER, "sessionId", "PS1", "operation", "INSTALL")))));
        assertEquals(0, code(onWorker(() -> se.executeSeOperation(params("spId", PARTNER, "sessionId", "PS2", "operation", "READ")))));
        JsonObject result = JsonParser.parseString(onWorker(() -> se.getOperationResult(params("spId", PARTNER, "sessionId", "PS1")))).getAsJsonObject();
        assertEquals(result.toString(), 0, result.get("resultCode").getAsInt());
        assertEquals("ISSUE", result.get("data").getAsString());

        host.getBackend().getState().registerServiceProvider(PARTNER, "00");
        assertEquals(20, code(onWorker(() -> se.executeSeOperation(params("spId", PARTNER, "sessionId", "PS3")))));
    }

    /** A partner's transit card is issued, read and deleted through the transit open service. */
    @Test
    public void partnerAppsIssueReadAndDeleteTheirTransitCard() throws Exception {
        Application app = host.boot();
        partnerCalls(app, "3082010A0282010100C0FFEE");
        host.getBackend().getState().addProduct("SPTC", "上海公共交通卡", "A00000000386980701", "310000", 0, 1000);
        assertTrue(onWorker(() -> new CacheModel().fetchCardCache()).isSuccess());
        IMiTransitOpenService transit = IMiTransitOpenService.Stub.asInterface(
                Robolectric.setupService(MiTransitOpenService.class).onBind(new Intent()));
        Map<String, Object> card = params("spId", PARTNER, "cardType", "SPTC", "issuerToken", "T1", "dataType", 0x01 | 0x02);
        assertEquals(1, code(onWorker(() -> transit.preIssueCard(params("spId", PARTNER, "cardType", "NOCARD")))));
        assertEquals(4, code(onWorker(() -> transit.recharge(card))));
        assertEquals(0, code(onWorker(() -> transit.preIssueCard(card))));
        assertEquals(0, code(onWorker(() -> transit.issueCard(card))));
        assertEquals(5, code(onWorker(() -> transit.preIssueCard(card))));
        JsonObject info = JsonParser.parseString(onWorker(() -> transit.queryCardInfo(card))).getAsJsonObject();
        assertTrue(info.toString(), info.getAsJsonObject("data").has("balance") && !info.getAsJsonObject("data").has("startDate"));
        assertEquals(0, code(onWorker(() -> transit.deleteCard(card))));
        assertFalse(CardInfoManager.getInstance(app).getTransCard("SPTC") != null
                && CardInfoManager.getInstance(app).getTransCard("SPTC").mHasIssue);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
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

    private static String texts(View view) {
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " " : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** Taps the texts in the step dialog once it shows; returns the dialog's texts. */
    private static String tap(String... texts) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), texts[0]) != null) {
                String shown = texts(dialog.getWindow().getDecorView());
                for (String text : texts) {
                    find(dialog.getWindow().getDecorView(), text).performClick();
                }
                return shown;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no step dialog with " + texts[0]);
    }

    /** On a preview build each APDU waits for the step dialog; stopping aborts, stepping through issues. */
    @Test
    public void apduStepThroughStopsAndLetsTheSessionThrough() throws Exception {
        Application app = host.boot();
        AppEnvironment.setPreviewMode(true);
        CardInfoManager cards = CardInfoManager.getInstance(app);
        Future<ServiceResult> stopped = Executors.newSingleThreadExecutor().submit(() -> cards.issue(new PayableCardInfo("SPTC"), new Bundle()));
        tap("中止", "继续");
        assertFalse(stopped.get().isSuccess());

        Future<ServiceResult> issued = Executors.newSingleThreadExecutor().submit(() -> cards.issue(new PayableCardInfo("LNT"), new Bundle()));
        String first = tap("执行剩余全部", "继续");
        assertTrue(first, first.contains("00A40400"));
        tap("是否上报响应？", "是", "确定");
        tap("是否查询响应？", "是", "确定");
        assertTrue(issued.get().isSuccess());
        assertEquals("LNT", host.getBackend().getState().getIssued(null, "TRANSIT").get(0).cardId);
    }

    private static String cplc() throws Exception {
        return onWorker(() -> new CardInfo("DUMMY").getTerminal().getCPLC());
    }

    /** NFC turned on makes the daemon set up the element's cards, once the cards were cached; off does not. */
    @Test
    public void nfcTurnedOnSetsUpTheElementsCards() throws Exception {
        Application app = host.boot();
        ServiceResult cached = onWorker(() -> new CacheModel().fetchCardCache());
        assertTrue(cached.code + " " + cached.message, cached.isSuccess());
        for (int state : new int[] {NfcAdapter.STATE_OFF, NfcAdapter.STATE_ON}) {
            app.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED).putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state));
            boolean initialised = false;
            // The state service runs on its own thread: turned on, it is followed until it starts the set-up.
            for (int turn = 0; turn < (state == NfcAdapter.STATE_ON ? 20 : 1) && !initialised; turn++) {
                host.settle();
                initialised = shadowOf(app).getAllStartedServices().stream()
                        .anyMatch(i -> "com.miui.dalmedor.action.INIT_SE_CARDS".equals(i.getAction()));
            }
            assertEquals("NFC state " + state, state == NfcAdapter.STATE_ON, initialised);
        }
    }

    private void push(Application app, String action, String extras) {
        MiPushMessage message = new MiPushMessage();
        message.getExtra().put("intent_uri", "intent:#Intent;action=" + action + ";package=com.miui.dalmedor;" + extras + "end");
        message.getExtra().put("intent_type", "service");
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("mipush_message", message));
        host.settle();
    }

    /** The push aliases name this account on this element, and go once the account's token is gone. */
    @Test
    public void pushAliasesGoWithTheAccountsToken() throws Exception {
        Application app = host.boot();
        PushManager push = PushManager.getInstance();
        push.registerPushDefault(app);
        host.settle();
        // The push service reports to the app off the main thread, where the element answers.
        onWorker(() -> { push.updatePushSettings(app); return null; });
        String cplc = cplc();
        assertEquals(new HashSet<>(List.of("10086-" + cplc, cplc)), new HashSet<>(MiPushClient.getAllAlias(app)));
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        accounts.setAuthToken(accounts.getAccountsByType(StartHost.ACCOUNT_TYPE)[0], StartHost.SERVICE_ID, null);
        onWorker(() -> { push.updatePushSettings(app); return null; });
        assertEquals(List.of(), MiPushClient.getAllAlias(app));
    }

    /** Pushed APDU fix and card status reach the card; the weekly work queued at start runs the element (eSE2) tasks the server holds. */
    @Test
    public void serverDrivenTasksRunOnTheElement() throws Exception {
        Application app = host.boot();
        CardInfoManager cards = CardInfoManager.getInstance(app);
        host.getBackend().getState().addProduct("SPTC", "上海公共交通卡", "A00000000386980701", "310000", 0, 1000);
        CardQueryService products = ModelBase.createInstance(app, CardQueryService.class);
        CardInfo sptc = onWorker(() -> products.queryCards(null)).stream().filter(c -> "SPTC".equals(c.mCardType)).findFirst().get();
        assertTrue(onWorker(() -> cards.issue(sptc, new Bundle())).isSuccess());
        String aid = sptc.mAid;
        State state = host.getBackend().getState();
        String cplc = cplc();
        state.addPendingTask(cplc, "BUS_CARD", "SPTC", "APDU_FIX");
        push(app, "com.miui.tsmclient.action.APDU_FIX", "S.aid=A0FFFF;");
        assertEquals("a fix for a card not on the phone waits", 1, state.getPendingTasks(cplc).size());
        push(app, "com.miui.tsmclient.action.APDU_FIX", "S.aid=" + aid + ";");
        // The push service runs the fix and the status on its own thread.
        host.await(() -> state.getPendingTasks(cplc).isEmpty());
        assertTrue(state.getPendingTasks(cplc).isEmpty());

        push(app, "com.miui.tsmclient.action.UPDATE_CARD_STATUS", "S.aid=" + aid + ";S.status=OVERDUE;S.description=arrears;");
        host.await(() -> "OVERDUE".equals(cards.getTransCard("SPTC").serialize().optString("postPaidCardStatus")));
        assertEquals("OVERDUE", cards.getTransCard("SPTC").serialize().optString("postPaidCardStatus"));

        state.addEse2Task(cplc, "CAI");
        state.addEse2Task(cplc, "CAI");
        // The weekly work the app queued at its start runs first ten minutes later.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("CAIWorker").get().get(0).getState());
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        host.await(() -> state.getEse2Tasks(cplc).isEmpty());
        assertTrue(state.getEse2Tasks(cplc).isEmpty());
    }

    /** A partner wallet's hardware wallet is there once added, and missing before and after its removal. */
    @Test
    public void hardwareWalletIsThereOnlyWhileAdded() throws Exception {
        Application app = host.boot();
        partnerCalls(app, "3082010A0282010100C0FFEE");
        SeSdkOpenService sdk = (SeSdkOpenService) Robolectric.setupService(SeSdkService.class).onBind(new Intent());
        String[] wallet = {"W-1", "D15600000101", "1", "org", "sign", "20240501", "W*1"};
        assertEquals(1, (int) onWorker(() -> sdk.queryHardwareWallet("W-1")));
        assertEquals(0, (int) onWorker(() -> sdk.addHardwareWallet(wallet[0], wallet[1], wallet[2], wallet[3], wallet[4], wallet[5], wallet[6])));
        assertEquals(0, (int) onWorker(() -> sdk.queryHardwareWallet("W-1")));
        assertEquals(1, (int) onWorker(() -> sdk.queryHardwareWallet("W-2")));
        assertEquals(0, (int) onWorker(() -> sdk.removeHardwareWallet(wallet[0], wallet[1], wallet[2], wallet[3], wallet[4], wallet[5], wallet[6])));
        assertEquals(1, (int) onWorker(() -> sdk.queryHardwareWallet("W-1")));
    }

    /**
     * Signing out asks for the clean-SE page; its erase moves this phone's cards off the
     * element, and the card on another phone fails (again on 重试) over to its refund page (its
     * name above its balance, drawn as the start does).
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void cleanSeMovesThePhonesCardsOffAndLeadsTheOtherToRefund() throws Exception {
        Application app = host.boot();
        State state = host.getBackend().getState();
        CardInfoManager cards = CardInfoManager.getInstance(app);
        state.addProduct("SPTC", "上海公共交通卡", "A00000000386980701", "310000", 0, 1000);
        state.addProduct("LNT", "岭南通", "5943542E55534552", "440100", 0, 1000);
        state.addProduct("BJT", "北京一卡通", "9156000014010001", "110000", 0, 1000);
        for (String type : new String[] {"SPTC", "LNT"}) {
            assertTrue(onWorker(() -> cards.issue(new PayableCardInfo(type), new Bundle())).isSuccess());
        }
        state.addIssued("479000OLDPHONE", "TRANSIT", "BJT", "ISSUE", "9156000014010001");
        Bundle pages = onWorker(() -> app.getContentResolver().call("com.miui.dalmedor.cleanse.provider",
                "getLogoutPrePages", null, null));
        Intent page = pages.<Intent>getParcelableArrayList("logoutPrePageIntents").get(0);
        host.launch(page);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("上海公共交通卡", "岭南通", "清除卡片")));

        host.tap("清除卡片");
        host.await(() -> !host.top().getClass().getSimpleName().equals("CleanSeCardActivity"));
        assertEquals("com.miui.tsmclient.ui.clean.CleanSeCardFailActivity", host.top().getClass().getName());
        for (State.IssuedCard card : state.getIssued(cplc(), "TRANSIT")) {
            assertEquals(card.cardId, "CLOUD", card.status);
        }
        TextView name = host.top().findViewById(com.miui.dalmedor.R.id.card_list_item_title);
        TextView balance = host.top().findViewById(com.miui.dalmedor.R.id.card_list_item_subtitle);
        assertTrue(name.getText() + " over " + balance.getText(), balance.getTop() >= name.getBottom());
        // Retry erases the failed card again from the erase page; it fails again onto a new list.
        android.app.Activity failed = host.top();
        host.tap("重试");
        assertTrue(host.visibleTexts().toString(), host.waitFor("部分卡片未能删除") != failed
                && host.visibleTexts().containsAll(List.of("北京一卡通", "卡片在其他设备上，可申请退款")));
        android.widget.ImageView arrow = host.top().findViewById(com.miui.dalmedor.R.id.right_arrow);
        assertTrue(arrow.isShown() && arrow.getDrawable() != null);
        host.tap("北京一卡通");
        assertEquals("com.miui.tsmclient.ui.clean.CleanSeReturnCardAccountActivity", host.top().getClass().getName());
    }

    /** After the app's start the sign-out can still reach the pre-page provider (it is not switched off). */
    @Test
    public void theSignOutPrePageProviderStaysOnAfterTheStart() throws Exception {
        Application app = host.boot();
        assertTrue(app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, "com.miui.dalmedor.database.CleanSeProvider"))
                != android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }
}
