package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static start.TransitPurse.BJT_AID;
import static start.TransitPurse.SPTC_AID;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.miui.dalmedor.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.backend.State;
import stubs.se.SecureElement;

/**
 * The transit-card jobs from their starts, on a phone in
 * Beijing: the backend offers a card of Beijing and one of Shanghai, and the phone's secure element
 * holds both cards (or only the first), with their numbers, validity, balances and last trades.
 */
@RunWith(StartRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TransitCardJobsTest {

    private Application app;
    private StartHost host;
    private State backend;
    private String cplc;

    @Before
    public void boot() throws Exception {
        host = new StartHost();
        app = host.boot();
        backend = host.getBackend().getState();
        cplc = TransitPurse.setUpPhone(host, app);
        backend.addConfig("BUS_INTRODUCTION_BANNER_LIST", "BUS_INTRODUCTION_BANNER_LIST", "ALL",
                "[{\"bannerImg\":\"" + host.getBackend().getBaseUrl() + "art/transit.png\",\"title\":\"乘车\"}]");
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

    /** The launcher, consent agreed: the card list. */
    private Activity startApp() {
        return TransitPurse.startApp(host, app);
    }

    private Activity open(String activity) {
        return host.launch(new Intent().setClassName(app, activity));
    }

    private Activity link(String query) {
        return host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("dalmedor://card?" + query)).setPackage(app.getPackageName()));
    }

    /** The purpose of the last card session the app opened other than a sync, or null. */
    private String lastSession() {
        String purpose = null;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            purpose = call.path.endsWith("se/createSession") && !"SYNC".equals(call.param("purpose")) ? call.param("purpose") : purpose;
        }
        return purpose;
    }

    /** The card list's last answer on a card's unfinished orders, which the list waits for; or null. */
    private android.util.Pair<?, ?> unfinishedOrderResult() {
        for (Activity activity : host.activities()) {
            if (!(activity instanceof androidx.fragment.app.FragmentActivity)) {
                continue;
            }
            for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof com.miui.dalmedor.ui.CardListFragment) {
                    return new androidx.lifecycle.ViewModelProvider(f).get(com.miui.dalmedor.viewmodel.CardListViewModel.class)
                            .getUnfinishedOrderResult().getValue();
                }
            }
        }
        return null;
    }

    /** The card sessions of the purpose the app opened. */
    private int sessions(String purpose) {
        int n = 0;
        for (BackendServer.Call call : host.getBackend().getReceived()) {
            n += call.path.endsWith("se/createSession") && purpose.equals(call.param("purpose")) ? 1 : 0;
        }
        return n;
    }

    private State.Order lastOrder() {
        List<State.Order> orders = backend.getOrders(null);
        return orders.isEmpty() ? null : orders.get(orders.size() - 1);
    }

    /** Follows the app until the last order is the card's, as the page waits for it; the last order. */
    private State.Order orderOf(String cardType) {
        host.await(() -> lastOrder() != null && cardType.equals(lastOrder().cardName));
        return lastOrder();
    }

    /** Follows the app until the latest toast says the text; the latest toast. */
    private String toast(String text) {
        host.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /** A link to issue a card type no one knows opens the card list; one to recharge a card on the phone its recharge. */
    @Test
    public void j01LinksRouteByTheirCardType() {
        installBoth();
        startApp();
        link("type=NOSUCHCARD&action=issue");
        assertEquals("CardListActivity", host.screen());
        link("type=BJT&action=recharge");
        assertTrue(host.visibleTexts().toString(), host.shows("20"));
        assertEquals("RechargeActivity", host.screen());
    }

    /** The card holder lists the cards on the phone with the balances read from them. */
    @Test
    public void j02TheCardHolderShowsEachCardsBalance() {
        installBoth();
        startApp();
        open("com.miui.dalmedor.ui.CardHolderEntranceActivity");
        assertTrue(host.visibleTexts().toString(), host.shows("余额 23.45 元"));
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.contains("北京一卡通") && texts.contains("上海交通卡") && texts.contains("余额 8.00 元"));
    }

    /** The list recommends the located city's card; the same city again changes nothing, another one its card. */
    @Test
    public void j04TheCardListFollowsTheCity() {
        installCard("BJT", BJT_AID, "10000000000123", 2345);
        startApp();
        List<String> texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.indexOf("北京") < texts.indexOf("北京一卡通")
                && texts.indexOf("北京一卡通") < texts.indexOf("上海交通卡"));
        host.tap("北京");
        assertEquals("ChooseRecommendationCityActivity", host.screen());
        host.tap("北京");
        assertEquals(texts, host.visibleTexts());
        host.tap("北京");
        host.tap("上海");
        assertTrue(host.shows("上海"));
        texts = host.visibleTexts();
        assertTrue(texts.toString(), texts.indexOf("上海交通卡") < texts.indexOf("北京一卡通"));
        // A list made anew (its model fresh) can get a chosen city's cards before its first assembly.
        new com.miui.dalmedor.viewmodel.CardItemListViewModel(app).setCardListWithCloudCards(new java.util.ArrayList<>());
        // With banners to show, a list of cards none of which the page lists is built without them.
        com.miui.dalmedor.viewmodel.CardItemListViewModel list = new com.miui.dalmedor.viewmodel.CardItemListViewModel(app);
        for (String key : new String[] {"CARD_LIST_BANNER_KEY", "CARD_LIST_HEAD_BANNER_KEY"}) {
            list.onBannerLoaded(new com.miui.tsmclient.entity.BannerEntity(key, List.of(new tsm.request.BannerRequest.BannerItem())));
        }
        list.setCardList(new java.util.ArrayList<>(List.of(new com.miui.dalmedor.entity.CardInfo("BJT"))));
        assertEquals(2, list.getCardItemList().size());
        // A cloud card the list removed is not added back with the next cards.
        com.miui.dalmedor.entity.CardInfo cloud = new com.miui.dalmedor.entity.CloudTransitCardInfo("SPTC",
                new org.json.JSONObject(java.util.Map.of("cloudCardOrderId", "C1")));
        list.setCardList(new java.util.ArrayList<>(List.of(cloud)));
        list.removeCloudCard(cloud);
        List<com.miui.dalmedor.entity.CardInfo> next = new java.util.ArrayList<>();
        list.setCardListWithCloudCards(next);
        assertEquals(0, next.size());
    }

    /**
     * The service check opens the intro, whose button opens the card list; the entry's free
     * card, once its agreement is ticked, is ordered with nothing to pay (paid) and issued from its
     * intro.
     */
    @Test
    public void j05TheServiceCheckAndTheFreeCard() {
        startApp();
        open("com.miui.dalmedor.ui.introduction.CheckServiceActivity");
        assertTrue(host.visibleTexts().toString(), host.shows("立即开通"));
        assertEquals("TrafficIntroActivity", host.screen());
        host.tap("立即开通");
        assertEquals("CardListActivity", host.screen());

        open("com.miui.tsmclient.ui.TransitEntryActivity");
        assertTrue(host.visibleTexts().toString(), host.shows("免费领取"));
        host.tap("免费领取");
        assertEquals("not before the agreement", null, lastOrder());
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("免费领取");
        State.Order order = orderOf("BJT");
        assertEquals("BJT:0:paid", order.cardName + ":" + order.amount + ":" + order.status);
        assertEquals("CardIntroActivity", host.screen());
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        assertTrue(TransitPurse.issued(host, backend, cplc, "BJT"));
    }

    /**
     * An issue link opens the card's intro; once the agreement is ticked its button opens the
     * pay page, whose amount goes to the cashier and is ordered with the issue fee; Alipay's answer
     * leaves it unpaid and the card unwritten; once the order is paid, the intro issues the card,
     * whose result's 完成 opens it with the amount paid on top of the fee as its balance; a second
     * issue right after ends the same way on its own card. Either card's issue link opened again
     * says the card is there and issues nothing: both keep their balances.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void j06AnIssueLinkLeadsToAnIssueOrder() {
        installCard("BJT", BJT_AID, "10000000000123", 2345);
        backend.addProduct("SZT", "苏州通", "A00000000386980702", "310000", 0, 2000);
        TransitPurse.installApp(app, "com.eg.android.AlipayGphone");
        startApp();
        link("type=SPTC&action=issue");
        assertTrue(host.visibleTexts().toString(), host.shows("上海交通卡"));
        assertEquals("CardIntroActivity", host.screen());
        host.tap("立即开通");
        assertEquals("not before the agreement", "CardIntroActivity", host.screen());
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        assertTrue(host.visibleTexts().toString(), host.shows("30"));
        assertEquals("RechargeActivity", host.screen());
        host.tap("30");
        host.tap("支付宝");
        host.tap("立即支付");
        State.Order order = orderOf("SPTC");
        assertEquals("支付失败", toast("支付失败"));
        assertEquals("ISSUE:5000:waitingpay", order.type + ":" + order.amount + ":" + order.status);
        assertEquals("RechargeActivity", host.screen());
        assertEquals(1, backend.getIssued(cplc, "TRANSIT").size());
        order.status = "paid";
        assertTrue(TransitPurse.issued(host, backend, cplc, "SPTC"));
        // The first issue brings the double-press guide over the result.
        assertTrue(host.visibleTexts().toString(), host.shows("知道了"));
        host.tap("知道了");
        assertTrue(host.visibleTexts().toString(), host.shows("完成"));
        host.tap("完成");
        assertTrue(host.visibleTexts().toString(), host.shows("余额 30.00 元"));
        // A second issue in a row ends on its own card's page, not on the first one's.
        link("type=SZT&action=issue");
        assertTrue(host.visibleTexts().toString(), host.shows("苏州通"));
        host.top().findViewById(R.id.card_intro_chk_contracts).performClick();
        host.tap("立即开通");
        host.tap("20");
        host.tap("支付宝");
        host.tap("立即支付");
        orderOf("SZT").status = "paid";
        assertTrue(TransitPurse.issued(host, backend, cplc, "SZT"));
        assertTrue(host.visibleTexts().toString(), host.shows("完成"));
        host.tap("完成");
        assertTrue(host.visibleTexts().toString(), host.shows("余额 20.00 元"));
        assertEquals("IssuedTransCardListActivity", host.screen());
        // The issue link of a card already on the phone says so; the card list, told the card
        // changed, finds no unfinished order of it and issues nothing, so both keep their balances.
        for (String type : new String[] {"SPTC", "SZT"}) {
            Object before = unfinishedOrderResult();
            link("type=" + type + "&action=issue");
            assertTrue(host.visibleTexts().toString(), host.shows("立即开通"));
            android.widget.CheckBox agree = host.top().findViewById(R.id.card_intro_chk_contracts);
            if (!agree.isChecked()) {
                agree.performClick();
            }
            host.tap("立即开通");
            assertTrue(host.visibleTexts().toString(), host.shows("卡片已开通，请返回重试"));
            host.await(() -> unfinishedOrderResult() != before);
            assertTrue(((com.miui.tsmclient.model.ServiceResult) unfinishedOrderResult().second).isSuccess());
            host.tap("重试");
        }
        assertEquals(2, sessions("INSTALL"));
        host.top().onBackPressed();
        host.pump();
        for (String[] card : new String[][] {{"上海交通卡", "余额 30.00 元"}, {"苏州通", "余额 20.00 元"}}) {
            host.tap(card[0]);
            assertTrue(host.visibleTexts().toString(), host.shows(card[1]));
            host.top().onBackPressed();
            host.pump();
        }
    }

    /**
     * Recharge, once its protocol is agreed, offers the product's amounts; one tapped
     * goes to the cashier (left once: no order), the tool picked orders it and Alipay's answer
     * leaves it unpaid on the page; once the order is paid, it is written onto the card.
     */
    @Test
    public void j07RechargeGoesThroughTheCashier() {
        installBoth();
        TransitPurse.installApp(app, "com.eg.android.AlipayGphone");
        startApp();
        TransitPurse.openRecharge(host, "北京一卡通");
        assertTrue(host.visibleTexts().toString(), host.shows("50"));
        host.tap("20");
        assertTrue(host.visibleTexts().toString(), host.shows("20.00元"));
        assertEquals("DranoNexActivity", host.screen());
        host.top().onBackPressed();
        host.pump();
        assertEquals(null, lastOrder());
        host.tap("20");
        host.tap("支付宝");
        host.tap("立即支付");
        State.Order order = orderOf("BJT");
        assertEquals("支付失败", toast("支付失败"));
        assertEquals("RECHARGE:2000:waitingpay", order.type + ":" + order.amount + ":" + order.status);
        assertTrue(host.visibleTexts().contains("50"));
        assertNotEquals("RECHARGE", lastSession());
        order.status = "paid";
        host.await(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("RECHARGE", lastSession());
        // An order query released before its answer reports nothing; one kept does.
        int[] answers = new int[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            com.miui.dalmedor.model.OrderQueryModel orders = com.miui.dalmedor.model.OrderQueryModel.create(app);
            orders.queryByOrderId(order.orderId, new callback.BulletinCallback() {
                public void onSuccess(int code, Object... results) {
                    answers[n]++;
                }

                public void onFailed(int errorCode, String errorMsg, Object... results) {
                    answers[n]++;
                }
            });
            if (i == 0) {
                orders.release();
            }
        }
        host.await(() -> answers[1] > 0);
        host.settle();
        assertEquals("1:0", answers[1] + ":" + answers[0]);
    }

    /**
     * A card on the phone opens its detail with the balance read from it; the card page
     * shows each of the three cards on the phone in its own picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j09TheCardDetailShowsTheBalance() {
        installBoth();
        backend.addProduct("SZT", "苏州通", "A00000000386980702", "310000", 0, 2000);
        installCard("SZT", "A00000000386980702", "31200000000789", 1500);
        startApp();
        host.tap("上海交通卡");
        assertTrue(host.visibleTexts().toString(), host.shows("余额 8.00 元"));
        assertEquals("IssuedTransCardListActivity", host.screen());
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("充值", "交易记录", "更多设置")));
        assertTrue(host.top().findViewById(R.id.linear_more_operation).getHeight() > 0);
        open("com.miui.dalmedor.ui.IssuedTransCardListActivity");
        host.await(() -> pictureColours(host.top()).size() == 3);
        assertEquals(3, pictureColours(host.top()).size());
    }

    /** The distinct colours of the card pictures loaded so far on the card page. */
    static Set<Integer> pictureColours(Activity page) {
        Set<Integer> colours = new HashSet<>();
        ViewGroup cards = page.findViewById(R.id.issued_trans_card_list_rv_content);
        for (int c = 0; c < cards.getChildCount(); c++) {
            Drawable picture = ((ImageView) cards.getChildAt(c).findViewById(R.id.background)).getDrawable();
            if (picture instanceof BitmapDrawable) {
                colours.add(((BitmapDrawable) picture).getBitmap().getPixel(0, 0));
            }
        }
        return colours;
    }

    /** The trade records show the rides read from the card. */
    @Test
    public void j10TheTradeRecordsShowTheCardsRides() {
        installBoth();
        startApp();
        host.tap("北京一卡通");
        assertTrue(host.shows("交易记录"));
        host.tap("交易记录");
        assertTrue(host.visibleTexts().toString(), host.shows("-2.00元"));
        assertTrue(host.visibleTexts().contains("2025-03-01 08:15:00"));
        // The marked tab's text differs from the other's and follows the taps (消费 tapped again changes nothing).
        android.widget.TextView consume = host.top().findViewById(R.id.tab_consume);
        android.widget.TextView recharge = host.top().findViewById(R.id.tab_recharge);
        int marked = consume.getCurrentTextColor();
        host.tap("消费");
        assertNotEquals(marked, recharge.getCurrentTextColor());
        host.tap("充值");
        host.await(() -> recharge.getCurrentTextColor() == marked);
        assertNotEquals(marked, consume.getCurrentTextColor());
        host.tap("消费");
        host.await(() -> consume.getCurrentTextColor() == marked);
        assertNotEquals(marked, recharge.getCurrentTextColor());
    }

    /** A recharge order opens its detail, amount and state from the backend, its two numbers labelled; a finished one reads as done. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void j11ARechargeOrderOpensItsDetail() throws Exception {
        installBoth();
        State.Order order = backend.addOrder("BJT", cplc, "2", 2000, "RECHARGE");
        backend.addOrder("BJT", cplc, "3", 3000, "RECHARGE").status = "finished";
        startApp();
        host.tap("北京一卡通");
        assertTrue(host.shows("交易记录"));
        host.tap("交易记录");
        assertTrue(host.visibleTexts().toString(), host.shows("+20.00元"));
        host.tap("+20.00元");
        assertTrue(host.visibleTexts().toString(), host.shows(order.orderId));
        assertEquals("CardOrderDetailActivity", host.screen());
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("20.00元"));
        List<String> texts = host.visibleTexts();
        int at = texts.indexOf("订单号");
        assertEquals(texts.toString(), java.util.Arrays.asList("订单号", order.orderId, "复制", "服务商订单号", "SP" + order.orderId, "复制"),
                texts.subList(Math.max(0, at), Math.min(texts.size(), at + 6)));
        // A finished recharge reads as done, in the list and in its detail.
        host.top().onBackPressed();
        host.pump();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("已完成"));
        host.tap("+30.00元");
        assertTrue(host.visibleTexts().toString(), host.shows("已完成") && "CardOrderDetailActivity".equals(host.screen()));
        ImageView icon = host.top().findViewById(R.id.status_icon_iv);
        assertEquals(R.drawable.ic_recharge_success, org.robolectric.Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());

        // A paid recharge not yet on the card, retried from its detail, is written on it.
        State.Order paid = backend.addOrder("BJT", cplc, "2", 8800, "RECHARGE");
        paid.status = "paid";
        for (int back = 0; back < 3; back++) {
            host.top().onBackPressed();
            host.pump();
        }
        host.tap("北京一卡通");
        assertTrue(host.visibleTexts().toString(), host.shows("有未完成的订单"));
        host.tap("交易记录");
        assertTrue(host.visibleTexts().toString(), host.shows("+88.00元"));
        host.tap("+88.00元");
        assertTrue(host.visibleTexts().toString(), host.shows("重试"));
        // Offline (the server unreachable), the retry says so in the app's words and writes nothing.
        host.network(false);
        host.tap("重试");
        assertEquals("网络不可用", toast("网络不可用"));
        assertEquals("paid", paid.status);
        assertTrue(host.visibleTexts().toString(), !host.visibleTexts().contains("订单号"));
        host.network(true);
        // The detail it reloaded offline gave way to the error page, whose 重试 reloads it.
        host.tap("重试");
        assertTrue(host.visibleTexts().toString(), host.shows("订单号"));
        host.tap("重试");
        assertTrue(host.visibleTexts().toString(), host.shows("完成"));
        host.tap("完成");
        host.top().onBackPressed();
        host.await(() -> host.visibleTexts().contains("余额 111.45 元") && !host.visibleTexts().contains("有未完成的订单"));
        assertEquals("finished", paid.status);
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("余额 111.45 元") && !host.visibleTexts().contains("有未完成的订单"));
    }

    /**
     * The child card list: a card that holds child cards opens the cards of its group; a card out
     * of service shows its notice and stays, an offered one opens its intro, whose name lies on
     * its picture.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void childCardsOfAFamilyCard() {
        backend.addProduct("MOT", "交通联合", "A000000632010105", "110000", 0, 1000).hasChildren = true;
        backend.getProduct("SPTC").serviceStatus = "no_stock";
        backend.getProduct("SPTC").extra = "{\"cardToast\":\"暂不可开通\"}";
        startApp();
        host.tap("交通联合");
        assertTrue(host.visibleTexts().toString(), host.shows("服务暂不可用"));
        host.tap("上海交通卡");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().contains("暂不可开通"));
        host.tap("知道了");
        assertEquals("CardListActivity", host.screen());
        host.tap("北京一卡通");
        assertTrue(host.visibleTexts().toString(), host.shows("立即开通"));
        assertEquals("CardIntroActivity", host.screen());
        // The card's name lies on the intro's picture.
        host.await(() -> host.top().findViewById(R.id.mipay_banner_image) != null
                && ((ImageView) host.top().findViewById(R.id.mipay_banner_image)).getDrawable() != null);
        ImageView picture = host.top().findViewById(R.id.mipay_banner_image);
        View bar = host.top().findViewById(R.id.action_bar);
        assertEquals("北京一卡通", ((AppCompatActivity) host.top()).getSupportActionBar().getTitle());
        int[] under = new int[2];
        int[] over = new int[2];
        picture.getLocationOnScreen(under);
        bar.getLocationOnScreen(over);
        assertTrue(picture.getDrawable() != null && under[1] <= over[1] && over[1] + bar.getHeight() <= under[1] + picture.getHeight());
    }
}
