/*
 * Asks for a new share session for a key and expects a SessionResponse; the card's cplc is
 * appended when extra parameters are collected.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;

import evreza.response.SessionResponse;
import request.GsonRequest;

import java.io.IOException;

public class GenerateSessionRequest extends GsonRequest<SessionResponse> {
    public GenerateSessionRequest(String keyId) {
        super("POST", "api/%s/ccc/key/share/generateSession", SessionResponse.class, null);
        addParam("keyId", keyId);
    }

    /**
     * The base collection runs first, then cplc is added; if reading it is interrupted, the
     * interrupt flag is restored and an IOException is thrown.
     */
    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo esecureInfo = new CardInfo("DUMMY");
            String cplc = esecureInfo.getTerminal().getCPLC();
            addParam("cplc", cplc);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("GenerateSessionRequest getExtraParams failed", e);
        }
    }
}
