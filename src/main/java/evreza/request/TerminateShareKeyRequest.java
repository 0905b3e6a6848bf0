/*
 * Asks the server to terminate a shared key. It posts the key id, the shared key id and the four
 * parts of a device remote termination request, then adds the card's cplc during extra-parameter
 * collection.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;

import request.GsonRequest;
import response.BaseResponse;

import java.io.IOException;

public class TerminateShareKeyRequest extends GsonRequest<BaseResponse> {

    public TerminateShareKeyRequest(String keyId, String shareKeyId, String version,
            String ephemeralPublicKey,String publicKeyHash, String terminateRequest) {
        super("POST", "api/%s/ccc/key/terminateShareKey", BaseResponse.class);
        addParam("keyId", keyId);
        addParam("shareKeyId", shareKeyId);
        // The last four arguments map to parameters prefixed deviceRemoteTerminationRequest, in
        // this order: version, ephemeral public key, public key hash, and the request itself.
        addParam("deviceRemoteTerminationRequestVersion", version);
        addParam("deviceRemoteTerminationRequestEphemeralPublicKey", ephemeralPublicKey);
        addParam("deviceRemoteTerminationRequestPublicKeyHash", publicKeyHash);
        addParam("deviceRemoteTerminationRequest", terminateRequest);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo esecureInfo = new CardInfo("DUMMY");
            String cplc = esecureInfo.getTerminal().getCPLC();
            addParam("cplc", cplc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("TerminateRemoteEvreZaRequest getExtraParams failed", e);
        }
    }
}
