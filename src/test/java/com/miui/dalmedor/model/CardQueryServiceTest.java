package com.miui.dalmedor.model;

import static testing.TestThreads.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.os.Looper;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.AppEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import auth.AccountManager;
import stubs.backend.BackendServer;
import stubs.se.SecureElement;

/** The card list model's queries on the TSM card API, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardQueryServiceTest {
    private BackendServer server;
    private CardQueryService service;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppEnvironment.init(app);
        server = new BackendServer().startAndPointApp();
        Account account = new Account("1234567", AccountManager.ACCOUNT_TYPE);
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        shadowOf(accounts).addAccount(account);
        accounts.setAuthToken(account, AccountManager.SERVICE_ID, "st-1,sec-1");
        service = ModelBase.createInstance(app, CardQueryService.class);
    }

    @After
    public void tearDown() {
        service.release();
        server.stop();
        SecureElement.resetAll();
    }

    @Test
    public void theTransitProductsAreMarkedIssuedByTheCardsOnThisElement() throws Exception {
        server.getState().addProduct("BJT", "北京一卡通", "9156000014010001", "110000", 0, 1000);
        server.getState().addProduct("SPTC", "上海交通卡", "A00000000386980701", "310000", 0, 1000);
        server.getState().addProduct("LNT", "岭南通", "5943542E55534552", "440100", 0, 1000);
        String cplc = onWorker(() -> new CardInfo("DUMMY").getTerminal().getCPLC());
        server.getState().addIssued(cplc, "TRANSIT", "SPTC", "ISSUE", "");

        List<CardInfo> cards = onWorker(() -> service.queryCards(null));

        assertEquals(3, cards.size());
        for (CardInfo card : cards) {
            assertEquals(card.mCardType, "SPTC".equals(card.mCardType), card.mHasIssue);
        }
        List<CardInfo> recommended = onWorker(() -> service.queryRecommendedCards(5));
        assertEquals(2, recommended.size());
        assertFalse(recommended.stream().anyMatch(c -> c.mHasIssue));
    }

    @Test
    public void theUsersOrdersComeByCardName() throws Exception {
        server.getState().addOrder("BJT", null, "1", 3000, "ISSUE");
        server.getState().addOrder("SPTC", null, "2", 5000, "RECHARGE");
        server.getState().addOrder("BJT", null, "3", 1000, "RECHARGE");

        Map<String, List<OrderInfo>> orders = onWorker(service::queryUserOrders);

        assertEquals(2, orders.get("BJT").size());
        assertEquals(1, orders.get("SPTC").size());
        List<OrderInfo> bjt = onWorker(() -> service.queryOrders(CardInfoFactory.makeCardInfo("BJT", new org.json.JSONObject())));
        assertTrue(bjt.stream().allMatch(o -> "BJT".equals(o.mCardName)));
    }
}
