package tsm.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import gartaza.UnderageVerifyRequest;
import gartaza.UnderageVerifyResponse;
import network.RequestManager;
import network.RpcResult;
import stubs.backend.BackendServer;

/** Replies whose success or shape differs from the plain envelope, as their callers read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WalletReplyRulesTest {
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

    @Test
    public void theUnderageCheckSucceedsOnlyWithItsData() throws Exception {
        UnderageVerifyRequest request = new UnderageVerifyRequest();
        UnderageVerifyResponse reply = RequestManager.getInstance(context).execute(request).getData();
        assertTrue(request.isSuccess());
        assertFalse(reply.isUnderageAccount());
        assertTrue(reply.getIdentityUrl().startsWith("https://"));

        server.handle("api/%s/identity/verify/genUnderageVerifyLink", call -> BackendServer.Reply.envelope(0, "", null));
        UnderageVerifyRequest empty = new UnderageVerifyRequest();
        RpcResult<UnderageVerifyResponse> result = RequestManager.getInstance(context).execute(empty);
        assertFalse(empty.isSuccess());
        assertFalse(result.isSuccess());
        assertEquals(0, result.getErrorCode());
    }

    @Test
    public void aReplyWithoutTheEnvelopeIsReadWhole() throws Exception {
        RequestManager.getInstance(context).execute(new DoorCardConfigRequest(true, null));
        DoorCardConfigRequest request = new DoorCardConfigRequest(null);
        DoorCardConfigRequest.DoorCardConfigResponse reply = RequestManager.getInstance(context).execute(request).getData();
        assertTrue(request.isSuccess());
        assertTrue(reply.isBackupable());
    }
}
