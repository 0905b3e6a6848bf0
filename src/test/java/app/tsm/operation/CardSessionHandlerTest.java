package app.tsm.operation;

import static testing.TestThreads.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CardInfoFactory;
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
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;

import auth.AccountManager;
import stubs.backend.BackendServer;
import stubs.backend.State;
import stubs.se.SecureElement;

/**
 * Issue and return of a transit card as TSM sessions: the session is opened for the
 * operation, the server's commands run on the card's secure element, and the server records the
 * card as issued to, or returned from, this element.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardSessionHandlerTest {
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
    public void issueInstallsTheCardAndReturnDeletesIt() throws Exception {
        CardInfo card = CardInfoFactory.makeCardInfo("SPTC", new org.json.JSONObject());
        CardSessionHandler handler = new CardSessionHandler();

        ServiceResult issued = onWorker(() -> handler.install(context, card, null));
        assertEquals(issued.message, 0, issued.code);
        State.IssuedCard record = server.getState().getIssued(null, "TRANSIT").get(0);
        assertEquals("SPTC", record.cardId);

        // A move-out reads the purse, deletes the applet and keeps the card in the cloud.
        SecureElement.get(SecureElement.READER_ESE1).putResponse(record.params, "805C0002", "000004D2" + "9000");
        Bundle extras = new Bundle();
        extras.putSerializable("extras_key_business_type", CardOperation.OperationType.TRANSFER_OUT);
        assertEquals(0, onWorker(() -> handler.delete(context, card, extras)).code);
        assertEquals("CLOUD", record.status);
        assertEquals("1234", server.getState().getKeyValue("balance/" + record.cplc + "/SPTC"));
    }

    @Test
    public void aSessionTheServerRefusesIsNotRun() throws Exception {
        ServiceResult result = onWorker(() -> new CardSessionHandler().install(context, new CardInfo(""), null));
        assertTrue(result.code != 0);
        assertTrue(server.getState().getIssued(null, null).isEmpty());
    }

    /**
     * A sync reads a transit card from its applet: balance, number, trades and, by its validity,
     * whether it is active; an element without the applet does not hold the card.
     */
    @Test
    public void syncReadsTheCardFromItsApplet() throws Exception {
        String aid = "9156000014010001";
        SecureElement element = SecureElement.get(SecureElement.READER_ESE1);
        String file15 = "0000000000000000" + "0101" + "0000" + "00000010000000000123";
        element.putResponse(aid, "00B09500", file15 + "20240101" + "20401231" + "9000");
        element.putResponse(aid, "805C0002", "00000929" + "9000");
        element.putResponse(aid, "00B201C4", "0002" + "000000" + "000000C8" + "06" + "000000000001" + "20250301" + "081500" + "9000");
        CardInfo card = CardInfoFactory.makeCardInfo("BJT", new org.json.JSONObject().put("aid", aid));

        assertEquals(0, onWorker(() -> new CardSessionHandler().sync(context, card, null)).code);
        assertTrue(card.mHasIssue && card.isBalanceValid() && card.isCardActive());
        assertEquals(2345, card.mCardBalance);
        assertEquals("10000000000123", card.mCardNo);
        assertEquals(200, card.mTradeLogs.get(0).getAuAmount());

        element.putResponse(aid, "00B09500", file15 + "20100101" + "20201231" + "9000");
        onWorker(() -> new CardSessionHandler().sync(context, card, null));
        assertEquals(CardInfo.CardStatus.END_DATE_INVALID, card.mStatus);

        CardInfo other = CardInfoFactory.makeCardInfo("SPTC", new org.json.JSONObject().put("aid", "A00000000386980701"));
        other.mHasIssue = true;
        onWorker(() -> new CardSessionHandler().sync(context, other, null));
        assertFalse(other.mHasIssue);
        assertTrue(other.mIsReadSECorrectly);
    }
}
