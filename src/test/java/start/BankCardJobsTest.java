package start;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmedor.smartcard.Coder;
import com.miui.dalmedor.R;
import com.miui.dalmedor.entity.BankCardInfo;
import com.miui.tsmclientsdk.MiTsmCallback;
import com.miui.tsmclientsdk.MiTsmService;
import com.unionpay.tsmservice.mi.UPTsmAddon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.backend.BackendServer;
import stubs.device.ConsentDeclareActivity;
import stubs.se.SecureElement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testing.TestThreads.onWorker;

/**
 * The bank-card jobs from their starts: the intro, binding by number with the SMS code, one-click
 * binding from a bank, managing the bound cards, their trade records, paying inside another app
 * and the wallet SDK binder. The card the banks hold is the number the test types; the backend and
 * the UnionPay add-on stand-ins answer.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BankCardJobsTest {
    private static final String PAN = "6222021234567890";
    private final StartHost host = new StartHost();
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void boot() throws Exception {
        host.boot();
    }

    @After
    public void stop() {
        host.stop();
        SecureElement.resetAll();
    }

    private Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Opens a link of the app as another app or the browser does, agreeing to the consent page. */
    private Activity openLink(String link) {
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app().getPackageName()));
        return host.top() instanceof ConsentDeclareActivity ? host.answerConsent(true) : host.top();
    }

    /** Opens card binding; the agreement shows the first time only. */
    private Activity openIntro(boolean firstTime) {
        host.launch(new Intent().setComponent(new ComponentName(app(), "com.miui.dalmedor.ui.introduction.BankCardIntroActivity")));
        return firstTime ? host.tap("同意") : host.top();
    }

    private void type(int item, String text) {
        EditText input = host.top().findViewById(item).findViewById(R.id.input);
        input.setText(text);
    }

    private Activity click(int id) {
        host.top().findViewById(id).performClick();
        host.pump();
        return host.top();
    }

    /** The UnionPay page of the payment app agrees, as it answers the app. */
    private Activity unionPayAgrees() {
        String agreed = Base64.encodeToString("{\"respCode\":\"00\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        return host.answerOutside(Activity.RESULT_OK,
                new Intent().putExtra("callBackUrl", "https://pay.example/back?bypassPinMsgRequest=" + Uri.encode(agreed)));
    }

    /** Types the SMS code the bank sent for the card on the SMS page, and confirms it. */
    private Activity enterSmsCode(boolean right) {
        BankCardInfo card = host.top().getIntent().getParcelableExtra("card_info");
        String code = host.getBackend().getState().getSmsCode(card.mVCReferenceId);
        type(R.id.verify_code_item, right ? code : String.valueOf(999999 - Integer.parseInt(code)));
        return click(R.id.btn_done_check_sms);
    }

    private int calls(String path) {
        int n = 0;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            n += call.path.endsWith(path) ? 1 : 0;
        }
        return n;
    }

    /** The same, once the app's background work has sent the expected calls (it pumps meanwhile, within a bound). */
    private int calls(String path, int expected) {
        host.await(() -> calls(path) >= expected);
        return calls(path);
    }

    private boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private final MiTsmCallback callback = new MiTsmCallback.Callback() {
        @Override
        public void onResult(Bundle result) {
            answers.add(result);
        }

        @Override
        public void onFailed(int code, String msg) {
            answers.add(code);
        }
    };

    /** The wallet SDK binder, as a partner app binds it. */
    private MiTsmService bindWallet() {
        final IBinder[] held = new IBinder[1];
        app().bindService(new Intent().setComponent(new ComponentName(app(), "com.miui.dalmedor.service.MiTsmService")),
                new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        held[0] = binder;
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }
                }, Context.BIND_AUTO_CREATE);
        host.settle();
        return MiTsmService.MiTsmServiceStub.asInterface(held[0]);
    }

    /** Calls the binder as a partner app does: on a binder thread, not the app's main thread. */
    private Object ask(Runnable call) {
        try {
            onWorker(() -> {
                call.run();
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        host.settle();
        return answers.get(answers.size() - 1);
    }

    /** A partner app hands the card over as the add-on's cipher of its number and phone. */
    private Object addCard(MiTsmService wallet, String pan) {
        return addCipher(wallet, Coder.stringToHexString(pan + "|13800138000"), "ISS" + pan.substring(0, 6));
    }

    /** The bank cards' applet instances on the element, as the wallet SDK tells a partner app (checkReady). */
    private Map<?, ?> seBankCards() {
        MiTsmService wallet = bindWallet();
        return (Map<?, ?>) ((Bundle) ask(() -> {
            try {
                wallet.checkReady(callback);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })).getSerializable("se_bank_card");
    }

    /** How many cards the wallet tells a partner app the phone holds: bank cards (getCardsQuantity) or all (getCardsState). */
    private int quantity(MiTsmService wallet, boolean all) {
        return ((Bundle) ask(() -> {
            try {
                if (all) {
                    wallet.finishSession(callback);
                } else {
                    wallet.setAuthCode(callback, "BANK");
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })).getInt("key_card_quantity");
    }

    private Object addCipher(MiTsmService wallet, String cipher, String bank) {
        return ask(() -> {
            try {
                wallet.reportResult(callback, cipher, 1, bank);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void theIntroLinkOpensCardBindingAfterTheAgreement() {
        Activity top = openLink("dalmedor://card?type=BANKCARD&action=issue");
        List<String> names = new ArrayList<>();
        for (Activity a : host.activities()) {
            names.add(a.getClass().getSimpleName());
        }
        assertTrue(names.toString(), names.containsAll(List.of("BankCardIntroGartazaAuthActivity", "BankCardIntroActivity", "BindBankCardActivity")));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("请阅读并同意《MIPAY_PRIVACY 用户协议》"));
        host.tap("同意");
        assertEquals(1, calls("protocol/versionControl/confirm", 1));
        assertFalse(dialogShowing());
        assertTrue(top.findViewById(R.id.check_card_number_bind_card_btn).isShown());
    }

    @Test
    public void bindingByNumberTakesTheSmsCodeTheBankSent() {
        openIntro(true);
        type(R.id.bank_card_item, "6222 0212 345");
        assertFalse("eleven digits are not a card number", host.top().findViewById(R.id.check_card_number_bind_card_btn).isEnabled());
        type(R.id.bank_card_item, "6222 0212 3456 7890 123");
        assertEquals("6222 0212 3456 7890 123", ((EditText) host.top().findViewById(R.id.bank_card_item).findViewById(R.id.input)).getText().toString());
        click(R.id.check_card_number_bind_card_btn);
        assertEquals("the card is verified once", 1, calls("bankCard/queryPan", 1));
        Activity sms = unionPayAgrees();
        assertEquals("com.miui.tsmclient.ui.ValidateSmsActivity", sms.getClass().getName());
        enterSmsCode(false);
        assertEquals(sms, host.top());
        assertFalse("a wrong code leaves no verifying dialog up", dialogShowing());
        enterSmsCode(true);
        List<String> names = new ArrayList<>();
        for (Activity a : host.activities()) {
            names.add(a.getClass().getSimpleName());
        }
        assertTrue(names.toString(), names.contains("BindBankCardFinishedActivity") && !names.contains("BindBankCardIntroActivity"));
        assertEquals(1, calls("bankCard/pullPersonData", 1));
        assertEquals("the card's applet is on the element", 1, seBankCards().size());
    }

    @Test
    public void oneClickBindingBindsTheBanksCardAfterItsSmsCode() {
        openIntro(true);
        type(R.id.bank_card_item, PAN);
        click(R.id.check_card_number_bind_card_btn);
        unionPayAgrees();
        enterSmsCode(true);
        openIntro(false);
        type(R.id.bank_card_item, "6228481234561234");
        click(R.id.check_card_number_bind_card_btn);
        host.answerOutside(Activity.RESULT_CANCELED, null);
        host.tap("支持的银行");
        host.tap("发卡行 622848");
        host.tap("储蓄卡");
        int enrolls = calls("bankCard/enroll");
        Activity authorization = host.tap("添加银行卡");
        click(R.id.tv_next_check_info);
        assertEquals("nothing is asked before the agreement", enrolls, calls("bankCard/enroll"));
        ((CheckBox) authorization.findViewById(R.id.cb_agreement)).setChecked(true);
        click(R.id.tv_next_check_info);
        unionPayAgrees();
        enterSmsCode(true);
        BankCardInfo bound = null;
        for (Activity a : host.activities()) {
            if (a.getClass().getSimpleName().equals("BindBankCardFinishedActivity")) {
                bound = a.getIntent().getParcelableExtra("card_info");
            }
            assertFalse("the progress page closes", a.getClass().getSimpleName().equals("BindBankCardIntroActivity"));
        }
        assertEquals("1234", bound.mPanLastDigits);
        assertEquals("both cards' applets are on the element", 2, seBankCards().size());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aBoundCardIsRemovedFromItsSettings() throws Exception {
        host.getBackend().getState().addConfig("PAGER_MIPAY_BANNER_LIST", "PAGER_MIPAY_BANNER_LIST", "ALL", "[{}]");
        host.getBackend().getState().addConfig("MIPAY_OPTION_LIST", "MIPAY_OPTION_LIST", "ALL", "[{\"optionName\":\"更多设置\","
                + "\"uri\":\"intent:#Intent;component=com.miui.dalmedor/com.miui.dalmedor.ui.MiPayMoreSettingsActivity;end\"}]");
        MiTsmService wallet = bindWallet();
        addCard(wallet, PAN);
        assertEquals("the partner counts its cards right after adding them", 1, quantity(wallet, false));
        addCard(wallet, "4367421234564321");
        assertEquals(2, quantity(wallet, false));
        addCard(wallet, "6217001234561111");
        assertEquals(3, quantity(wallet, false));
        assertEquals(3, quantity(wallet, true));
        assertEquals(3, seBankCards().size());
        Activity list = openLink("dalmedor://card?type=BANKCARD&action=mipay_list");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("尾号7890", "尾号4321", "尾号1111")));
        View options = list.findViewById(R.id.options);
        View second = list.findViewById(R.id.bottomVisiableFirst);
        ViewGroup third = list.findViewById(R.id.bottomVisiableSecond);
        assertTrue("the lower cards hang below the options, each below the one before", third.getChildCount() == 1
                && options.getBottom() <= second.getTop() && second.getTop() < third.getTop());
        for (ViewGroup strip : List.of((ViewGroup) second, third)) {
            TextView number = (TextView) ((ViewGroup) strip.getChildAt(0)).getChildAt(1);
            int end = strip == third ? ((View) third.getParent()).getHeight() : third.getTop();
            assertTrue(number.getText() + " cut in the opened list", strip.getTop() + number.getBottom() - number.getPaddingBottom() <= end);
        }
        host.tap("尾号1111");
        ViewGroup cards = list.findViewById(R.id.mipay_card_list_rv_content);
        assertEquals(3, cards.getChildCount());
        for (int i = 1; i < cards.getChildCount(); i++) {
            TextView number = (TextView) ((ViewGroup) cards.getChildAt(i - 1)).getChildAt(1);
            assertTrue(number.getText() + " covered in the stacked list",
                    cards.getChildAt(i).getY() - cards.getChildAt(i - 1).getY() >= number.getBottom() - number.getPaddingBottom());
        }
        host.tap("尾号4321");
        host.tap("更多设置");
        host.top().onBackPressed();
        host.pump();
        host.tap("尾号4321");
        assertTrue("back from its settings, a tap on the card folds the list", cards.isShown() && !options.isShown());
        host.tap("尾号1111");
        host.tap("更多设置");
        String removed = "1111";
        for (String tail : List.of("7890", "4321")) {
            removed = host.visibleTexts().contains("**** " + tail) ? tail : removed;
        }
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("**** " + removed));
        host.tap("删除银行卡");
        host.tap("取消");
        assertEquals(0, calls("bankCard/delete"));
        host.tap("删除银行卡");
        host.tap("确定");
        assertEquals(1, calls("bankCard/delete", 1));
        List<String> kept = new ArrayList<>(List.of("尾号7890", "尾号4321", "尾号1111"));
        kept.remove("尾号" + removed);
        assertEquals("com.miui.dalmedor.ui.MiPayEntranceActivity", host.waitFor(kept.get(0)).getClass().getName());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(kept));
        assertFalse(host.visibleTexts().contains("尾号" + removed));
        assertEquals("its applet left the element", 2, seBankCards().size());
        ImageView add = host.top().findViewById(R.id.mipay_card_list_iv_actionbar_add);
        assertTrue("the add button shows", add.isShown() && add.getDrawable() != null);
        assertEquals("it opens binding", "FastBindBankCardActivity", click(R.id.mipay_card_list_iv_actionbar_add).getClass().getSimpleName());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aCardsTradeRecordsListThePaymentsMadeWithIt() {
        host.getBackend().getState().addConfig("MIPAY_OPTION_LIST", "MIPAY_OPTION_LIST", "ALL", "[{\"optionName\":\"交易记录\","
                + "\"uri\":\"intent:#Intent;component=com.miui.dalmedor/com.miui.dalmedor.ui.records.BankCardTradingRecordsActivity;end\"}]");
        Bundle added = (Bundle) addCard(bindWallet(), PAN);
        String token = added.getString("key_card_info").replaceAll(".*\"vcReferenceId\":\"([^\"]+)\".*", "$1");
        UPTsmAddon.getInstance(app()).recordPayment(token, "书店", "12.50", "T2001");
        UPTsmAddon.getInstance(app()).recordPayment(token, "咖啡馆", "8.00", "T2002");
        openLink("dalmedor://card?type=BANKCARD&action=mipay_list");
        host.tap("交易记录");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("书店", "-12.50", "咖啡馆", "-8.00")));
        host.tap("书店");
        assertEquals("com.miui.dalmedor.ui.records.BankCardTradingDetailActivity", host.top().getClass().getName());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("交易类型", "消费", "交易时间", "订单信息")));
        host.launch(new Intent().setComponent(new ComponentName(app(), "com.miui.dalmedor.ui.records.BankCardTradingDetailActivity"))
                .putExtra("tokenId", "VC-NONE"));
        assertTrue("a token with no records says so", host.visibleTexts().contains("暂无交易记录"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPartnerAppsOrderIsSignedForTheCardAfterTheFingerprint() throws Exception {
        FingerprintManager fingerprints = (FingerprintManager) app().getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager finger = Shadow.extract(fingerprints);
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);
        MiTsmService wallet = bindWallet();
        addCard(wallet, PAN);
        addCard(wallet, "4367421234564321");
        Bundle order = new Bundle();
        order.putString("merchantId", "M100");
        order.putString("merchantName", "书店");
        order.putString("transactionNo", "T2001");
        order.putLong("orderAmount", 1350);
        order.putLong("discountAmount", 100);
        order.putLong("payAmount", 1250);
        order.putInt("actionType", 1);
        Bundle asked = (Bundle) ask(() -> {
            try {
                wallet.sendCommand(callback, order, 1);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host.launch(asked.getParcelable("key_intent"));
        if (host.top() instanceof ConsentDeclareActivity) {
            host.answerConsent(true);
        }
        Activity cashier = host.top();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("确认付款", "书店", "12.5元", "发卡行 622202 储蓄卡 (7890)",
                "订单金额", "¥13.5", "优惠", "-¥1.0")));
        assertTrue("the amount's title is clear of it", cashier.findViewById(R.id.nextpay_inapp_container_order_amount_title).getRight()
                <= cashier.findViewById(R.id.nextpay_inapp_container_order_amount).getLeft());
        finger.authenticationFails();
        host.pump();
        assertTrue(host.visibleTexts().contains("指纹验证失败，请重试"));
        assertEquals(0, calls("bankCard/inAppPay"));
        finger.authenticationSucceeds();
        host.await(() -> answers.get(answers.size() - 1) instanceof Bundle && ((Bundle) answers.get(answers.size() - 1)).containsKey("transactionNo"));
        Bundle signed = (Bundle) answers.get(answers.size() - 1);
        assertEquals("T2001", signed.getString("transactionNo"));
        assertEquals("7890", signed.getString("panLastDigits"));
        // The partner app paid the order with it and reports the result to the waiting cashier.
        Bundle paid = new Bundle();
        paid.putInt("resultCode", 0);
        paid.putString("payAmount", "12.50");
        host.launch(((Bundle) ask(() -> {
            try {
                wallet.performAction(callback, paid);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        })).getParcelable("key_intent"));
        assertEquals(cashier, host.waitFor("支付成功"));
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("12.5元", "书店")));
        assertEquals(1, calls("bankCard/inAppPayResult", 1));
    }

    @Test
    public void theWalletBinderAnswersPartnerAppsWithErrorsNotExceptions() throws Exception {
        MiTsmService wallet = bindWallet();
        assertEquals(-1, ask(() -> {
            try {
                wallet.setAuthCode(callback, "BANKCARD");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
        assertTrue("an empty card info binds nothing", addCipher(wallet, "", "ISS622202") instanceof Integer);
        Bundle added = (Bundle) addCard(wallet, PAN);
        assertTrue(added.getString("key_card_info"), added.getString("key_card_info").contains("\"panLastDigits\":\"7890\""));
        assertTrue(ask(() -> load(wallet, "ISS622202")) instanceof Bundle);
        assertTrue("an unknown card is not loaded", ask(() -> load(wallet, "ISS999999")) instanceof Integer);
    }

    @Test
    public void aPartnersCardStillAwaitingItsSmsCodeIsNotReportedAdded() {
        MiTsmService wallet = bindWallet();
        addCard(wallet, PAN);
        // Handed over without its phone, the other bank's card waits for an SMS code and is not bound yet.
        Object added = addCipher(wallet, Coder.stringToHexString("4367421234564321"), "ISS436742");
        assertTrue("not reported as another bank's card: " + added, added instanceof Integer);
    }

    @Test
    public void theWalletBinderAnswersACardOperationItCannotDo() {
        MiTsmService wallet = bindWallet();
        assertEquals("installing through manageBankCard is refused, not left unanswered", 301, ask(() -> {
            try {
                wallet.setStatus(callback, "A000000333010101", common.CardOperation.INSTALL.ordinal());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    private void load(MiTsmService wallet, String bank) {
        try {
            wallet.sendRequest(callback, "{\"cardType\":1,\"bankCode\":\"" + bank + "\"}");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
