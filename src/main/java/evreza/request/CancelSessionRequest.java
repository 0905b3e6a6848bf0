/*
 * Builds a POST that cancels a share session by sessionId, adding the card's cplc as an extra
 * parameter when extra parameters are collected.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;

import request.GsonRequest;
import response.BaseResponse;

import java.io.IOException;

public class CancelSessionRequest extends GsonRequest<BaseResponse> {
    public CancelSessionRequest(String sessionId) {
        super("POST", "api/%s/ccc/key/share/cancelSession", BaseResponse.class, null);
        addParam("sessionId", sessionId);
    }

    /**
     * Base parameters go in first; an interrupted cplc read restores the thread's interrupt flag
     * and is rethrown as IOException, so no cplc is added.
     */
    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo esecureInfo = new CardInfo("DUMMY");
            addParam("cplc", esecureInfo.getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("CancelSessionRequest getExtraParams failed", e);
        }
    }
}
