package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.miui.tsmclient.seitsm.TsmRpcModels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import endpoint.RemoteEndpoint;
import stubs.backend.BackendServer;

/** The TSM session rules the car-key clients rely on: a session ends when no APDUs come back. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TsmSessionTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = BackendTestSupport.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void answeringEveryApduEndsTheSessionWithTheNewKey() throws Exception {
        TsmRpcModels.TsmAPDUCommand end = TsmSessionRoundTrip.issueKey(server, "ICCOA_V2_CREATE_KEY");

        assertEquals(0, end.getResult());
        assertTrue(end.getApdusList().isEmpty());
        assertTrue(end.hasRespValue());
        assertEquals(1, server.getState().getIssued("47905001", "ICCOA_V2").size());
    }

    @Test
    public void aFailedApduOrAnUnknownSessionEndsItWithAnError() throws Exception {
        String base = new RemoteEndpoint().getBaseUrl() + "api/login/ccc/se/processSeResponse";
        TsmRpcModels.SeAPDUResponse unknown = TsmRpcModels.SeAPDUResponse.newBuilder().setSessionId("S1").build();
        TsmRpcModels.TsmAPDUCommand reply = TsmRpcModels.TsmAPDUCommand.parseFrom(
                TsmSessionRoundTrip.post(base, unknown.toByteArray()));

        assertFalse(reply.getResult() == 0);
        assertTrue(reply.getApdusList().isEmpty());
        assertTrue(server.getState().getIssued(null, null).isEmpty());
    }
}
