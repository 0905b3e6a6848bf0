/*
 * Redeems a share session for a vehicle OEM, sending the session id, and the subscribe URL under
 * the name vehicleOEMUrl; the card's cplc is added when extra parameters are collected.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;

import request.GsonRequest;
import response.BaseResponse;

import java.io.IOException;

public class RedeemSessionRequest extends GsonRequest<BaseResponse> {
    public RedeemSessionRequest(String vehicleOEMId, String sessionId, String subscribeUrl) {
        super("POST", "api/%s/ccc/key/share/redeemSession", BaseResponse.class, null);
        // addParam returns an object that accepts further addParam calls, so the three parameters
        // are chained here in this order.
        addParam("vehicleOEMId", vehicleOEMId).addParam("sessionId", sessionId).addParam("vehicleOEMUrl", subscribeUrl);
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
            throw new IOException("RedeemSessionRequest getExtraParams failed", e);
        }
    }
}
