package card.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;

import com.miui.dalmedor.pay.OrderInfo;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Base64;

import auth.Account2;
import auth.AccountManager;
import endpoint.AuthEndpoint;
import network.AccessDeniedException;
import network.AuthenticationFailureException;
import stubs.backend.BackendServer;

/**
 * The TSM card APIs as their clients rely on them: the signed-in device account signs each call,
 * errCode 200 hands back the data, any other errCode is an ApiException with the server's code,
 * message and errInfo, and a reply that cannot be read is code 16.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CardApiRulesTest {
    private BackendServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer().startAndPointApp();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Signs the device account in, with the TSM service token "authToken,security" when given. */
    static Account2 signIn(Context context, String token) {
        Account account = new Account("1234567", AccountManager.ACCOUNT_TYPE);
        android.accounts.AccountManager am = android.accounts.AccountManager.get(context);
        shadowOf(am).addAccount(account);
        if (token != null) {
            am.setAuthToken(account, AccountManager.SERVICE_ID, token);
        }
        return AccountManager.getInstance().getAccount(context);
    }

    private static ApiRequest request(Account2 account, String path, ApiRequest.ResponseFormat format, String... params) {
        ApiRequest.RequestBuilder builder = ApiRequest.RequestBuilder.newBuilder(account, new AuthEndpoint(), path, format);
        for (int i = 0; i + 1 < params.length; i += 2) {
            builder.addParam(params[i], params[i + 1]);
        }
        return builder.build();
    }

    @Test
    public void theAccountIsTheDeviceAccountWithItsTsmToken() {
        assertNull(AccountManager.getInstance().getAccount(context));
        Account2 noToken = signIn(context, null);
        assertEquals("1234567", noToken.getUserId());
        assertFalse(noToken.isValid());

        Account2 account = signIn(context, "st-1,sec-1");
        assertTrue(account.isValid());
        assertEquals("sec-1", account.getSecurityToken());
    }

    @Test
    public void aSignedCallHandsBackTheDataOfA200Reply() throws Exception {
        Account2 account = signIn(context, "st-1,sec-1");
        server.getState().addProduct("BJT", "北京一卡通", "9156000014010001", "110000", 0, 1000, 2000);
        JSONObject data = (JSONObject) ApiServiceFactory.create().executeRequest(account,
                request(account, "api/%s/sporder/v2/create", ApiRequest.ResponseFormat.json, "cardName", "BJT", "feeId", "2"));

        OrderInfo order = new OrderInfo().parse(data);
        assertEquals(OrderInfo.OrderStatus.waitingpay, order.mOrderStatus);
        assertFalse(order.isPaid());
        assertEquals(2000, data.getInt("amount"));
        BackendServer.Call sent = server.getReceived().get(0);
        assertEquals("/api/login/sporder/v2/create", sent.path);
        assertEquals("1234567", sent.param("userId"));
        assertNotNull(sent.param("signature"));
        assertNotNull(sent.param("_nonce"));
        assertTrue(sent.headers.get("cookie").contains("userId=1234567"));
    }

    @Test
    public void anotherErrCodeIsAnApiExceptionWithTheServersCodeMessageAndErrInfo() throws Exception {
        Account2 account = signIn(context, "st-1,sec-1");
        try {
            ApiServiceFactory.create().executeRequest(account,
                    request(account, "api/%s/sporder/v2/create", ApiRequest.ResponseFormat.json, "cardName", "BJT"));
            fail("expected ApiException");
        } catch (ApiException e) {
            assertEquals(3, e.mErrorCode);
            assertEquals("cardName, feeId required", e.mErrorMsg);
            assertEquals("feeId", ((JSONObject) e.mErrorInfo).getJSONArray("missing").getString(1));
        }
        try {
            ApiServiceFactory.create().executeRequest(account,
                    request(account, "api/%s/sporder/queryOrder", ApiRequest.ResponseFormat.json, "orderId", "none"));
            fail("expected ApiException");
        } catch (ApiException e) {
            assertEquals(4, e.mErrorCode);
        }
    }

    @Test
    public void anEmptyOrUnreadableReplyIsCode16AndARefusedAccountFailsAuthentication() throws Exception {
        Account2 account = signIn(context, "st-1,sec-1");
        server.handle("api/%s/test/empty", call -> BackendServer.Reply.text(""));
        server.handle("api/%s/test/html", call -> BackendServer.Reply.text("<html></html>"));
        server.handle("api/%s/test/401", call -> BackendServer.Reply.status(401, "who"));
        server.handle("api/%s/test/403", call -> BackendServer.Reply.status(403, "no"));
        for (String path : new String[] {"api/%s/test/empty", "api/%s/test/html"}) {
            try {
                ApiServiceFactory.create().executeRequest(account, request(account, path, ApiRequest.ResponseFormat.json));
                fail("expected ApiException for " + path);
            } catch (ApiException e) {
                assertEquals(16, e.mErrorCode);
            }
        }
        try {
            ApiServiceFactory.create().executeRequest(account, request(account, "api/%s/test/401", ApiRequest.ResponseFormat.json));
            fail("expected AuthenticationFailureException");
        } catch (AuthenticationFailureException expected) {
            // the caller asks for a new token
        }
        try {
            ApiServiceFactory.create().executeRequest(account, request(account, "api/%s/test/403", ApiRequest.ResponseFormat.json));
            fail("expected AccessDeniedException");
        } catch (AccessDeniedException expected) {
            // the account may not use the service
        }
    }

    @Test
    public void aProtobufReplyIsHandedBackAsItsBase64Text() throws Exception {
        Account2 account = signIn(context, "st-1,sec-1");
        String text = (String) ApiServiceFactory.create().executeRequest(account,
                request(account, "api/%s/se/pb/getUPQrTokenId", ApiRequest.ResponseFormat.protobuf, "vcRefId", "VC1"));

        TsmRpcModels.UpQrTokenIdResponse reply = TsmRpcModels.UpQrTokenIdResponse.parseFrom(Base64.getDecoder().decode(text));
        assertEquals(0, reply.getResult());
        assertTrue(reply.getQrTokenId().startsWith("QRT"));
    }

    @Test
    public void withoutAnAccountNothingIsSent() throws Exception {
        assertNull(ApiServiceFactory.create().executeRequest(null,
                request(null, "api/%s/sporder/queryByUserId", ApiRequest.ResponseFormat.json)));
        assertTrue(server.getReceived().isEmpty());
    }
}
