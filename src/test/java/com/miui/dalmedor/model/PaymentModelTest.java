package com.miui.dalmedor.model;

import static testing.TestThreads.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.miui.dalmedor.entity.CardInfoFactory;
import com.miui.dalmedor.entity.PayableCardInfo;
import com.miui.dalmedor.pay.OrderInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.tsmclient.model.ServiceResult;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.tsm.operation.CardSessionHandler;
import auth.AccountManager;
import stubs.backend.BackendServer;
import stubs.se.SecureElement;

/**
 * Recharge of an issued transit card: a paid order is written onto the card through the
 * card's payment model, which runs a RECHARGE session with the server on the card's secure
 * element; the order then leaves the card's unfinished orders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PaymentModelTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().startAndPointApp();
        context = RuntimeEnvironment.getApplication();
        AppEnvironment.init(context);
        Account account = new Account("1234567", AccountManager.ACCOUNT_TYPE);
        android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        shadowOf(am).addAccount(account);
        am.setAuthToken(account, AccountManager.SERVICE_ID, "authToken,security");
    }

    @After
    public void tearDown() {
        server.stop();
        SecureElement.resetAll();
    }

    @Test
    public void aPaidRechargeOrderIsWrittenOntoTheCard() throws Exception {
        PayableCardInfo card = (PayableCardInfo) CardInfoFactory.makeCardInfo("SPTC", new org.json.JSONObject());
        assertEquals(0, onWorker(() -> new CardSessionHandler().install(context, card, null)).code);
        OrderInfo order = new OrderInfo();
        order.mOrderId = "R1";
        card.mUnfinishOrderInfos.add(order);

        ServiceResult result = onWorker(() -> new PaymentModel<PayableCardInfo>("SPTC")
                .payWithNfc(context, card, order, null, null));

        assertEquals(result.message, 0, result.code);
        assertFalse(card.mUnfinishOrderInfos.contains(order));
        boolean rechargeSession = false;
        for (BackendServer.Call call : server.getReceived()) {
            rechargeSession |= call.path.contains("createSession") && "RECHARGE".equals(call.param("purpose"));
        }
        assertTrue(rechargeSession);
    }

    @Test
    public void aCardThatIsNotOnTheElementKeepsItsOrder() throws Exception {
        PayableCardInfo card = (PayableCardInfo) CardInfoFactory.makeCardInfo("SPTC", new org.json.JSONObject());
        OrderInfo order = new OrderInfo();
        order.mOrderId = "R2";
        card.mUnfinishOrderInfos.add(order);

        ServiceResult result = onWorker(() -> new PaymentModel<PayableCardInfo>("SPTC")
                .payWithNfc(context, card, order, null, null));

        assertTrue(result.code != 0);
        assertTrue(card.mUnfinishOrderInfos.contains(order));
    }
}
