package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.protobuf.ByteString;
import com.miui.tsmclient.seitsm.TsmRpcModels;

import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import endpoint.RemoteEndpoint;
import stubs.backend.BackendServer;

/** Runs one TSM session (protobuf, base64 in "req") through RequestSender, answering every APDU with 9000. */
final class TsmSessionRoundTrip {
    private TsmSessionRoundTrip() {
    }

    static TsmRpcModels.TsmAPDUCommand issueKey(BackendServer server, String action) throws Exception {
        String base = new RemoteEndpoint().getBaseUrl() + "api/login/iccoa/v2/se/";
        TsmRpcModels.TsmStartActionInfo start = TsmRpcModels.TsmStartActionInfo.newBuilder()
                .setActionName(TsmRpcModels.ActionName.valueOf(action))
                .setSeInfo(TsmRpcModels.SeInfo.newBuilder()
                        .setCplc(ByteString.copyFrom(new byte[] {0x47, (byte) 0x90, 0x50, 0x01}))
                        .setActionSource(TsmRpcModels.ActionSource.APP_CLIENT))
                .build();
        TsmRpcModels.TsmStartActionResponse started = TsmRpcModels.TsmStartActionResponse.parseFrom(
                post(base + "startAction", start.toByteArray()));
        assertEquals(0, started.getResult());
        assertFalse(started.getApduCommand().getApdusList().isEmpty());

        TsmRpcModels.SeAPDUResponse.Builder answers = TsmRpcModels.SeAPDUResponse.newBuilder()
                .setSessionId(started.getSessionId());
        for (TsmRpcModels.TsmCAPDU capdu : started.getApduCommand().getApdusList()) {
            answers.addResponse(TsmRpcModels.SeAPDUResponseItem.newBuilder()
                    .setIndex(capdu.getIndex()).setSw("9000"));
        }
        return TsmRpcModels.TsmAPDUCommand.parseFrom(post(base + "processSeResponse", answers.build().toByteArray()));
    }

    static byte[] post(String url, byte[] message) throws Exception {
        Map<String, String> params = Collections.singletonMap("req", Base64.getEncoder().encodeToString(message));
        String body = RequestSender.sendRequest(url, params, null, false, null, null, null, null).getBody();
        return Base64.getDecoder().decode(body.trim());
    }
}
