package evreza.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.miui.dalmedor.entity.evreza.NotificationToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import evreza.response.CreateMailboxResponse;
import evreza.response.MailboxIdentifier;
import evreza.response.QueryMailboxResponse;
import evreza.response.UpdateMailboxResponse;
import network.RequestManager;
import network.RpcResult;
import request.GsonRequest;
import stubs.backend.BackendServer;

/**
 * The key-sharing relay as the car-key jobs use it: relay replies succeed with 200/201, a mailbox
 * is addressed by the link it was created with, and the request id and device claim go as headers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxRelayTest {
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

    private String createMailbox() throws Exception {
        GsonRequest<CreateMailboxResponse> create =
                new GsonRequest<>("POST", "api/%s/ccc/relay/m", CreateMailboxResponse.class);
        create.addParam("keyId", "K1").addParam("payloadType", "T").addParam("payloadData", "AA01");
        RpcResult<CreateMailboxResponse> created = RequestManager.getInstance(context).execute(create);
        assertTrue(created.isSuccess());
        assertEquals(201, created.getErrorCode());
        return created.get().getData().getUrlLink();
    }

    @Test
    public void mailboxIsReadAndUpdatedThroughItsLink() throws Exception {
        String link = createMailbox();

        RpcResult<QueryMailboxResponse> read = RequestManager.getInstance(context)
                .execute(new PostMailboxRequest("claim-1", link, "req-1"));
        assertTrue(read.isSuccess());
        assertEquals("AA01", new Gson().fromJson(read.get().getPayloadInfo().getPayload(), JsonObject.class)
                .get("payloadData").getAsString());
        assertEquals("req-1", server.getReceived().get(server.getReceived().size() - 1).headers.get("mailbox-request-id"));
        assertEquals("claim-1", server.getReceived().get(server.getReceived().size() - 1).headers.get("device-claim"));

        MailboxIdentifier identifier = MailboxIdentifier.parse("{\"payloadType\":\"T\",\"payloadData\":\"BB02\"}");
        NotificationToken token = new Gson().fromJson("{\"type\":\"P\",\"tokenData\":\"t1\"}", NotificationToken.class);
        RpcResult<UpdateMailboxResponse> updated = RequestManager.getInstance(context)
                .execute(new PutMailboxRequest("claim-1", link, identifier, "req-2", token));
        assertTrue(updated.isSuccess());
        assertEquals(200, updated.getErrorCode());

        QueryMailboxResponse again = RequestManager.getInstance(context)
                .execute(new PostMailboxRequest("claim-1", link, "req-3")).get();
        assertTrue(again.getData().toJson().contains("BB02"));
        assertTrue(again.getData().toJson().contains("t1"));
    }

    @Test
    public void unknownMailboxFailsWithItsCode() throws Exception {
        String link = createMailbox();
        RpcResult<QueryMailboxResponse> read = RequestManager.getInstance(context)
                .execute(new PostMailboxRequest("claim-1", link + "x", "req-1"));
        assertFalse(read.isSuccess());
        assertEquals(404, read.getErrorCode());
    }
}
