/*
 * Reports the outcome of key tracking for a key id as an error code and a description, and appends
 * the card's cplc before sending.
 */
package evreza.request;

import com.miui.dalmedor.entity.CardInfo;

import request.GsonRequest;
import response.BaseResponse;

import java.io.IOException;

public class ReportTrackResultRequest extends GsonRequest<BaseResponse> {
    public ReportTrackResultRequest(String keyId, int errorCode, String errorDesc) {
        super("POST", "api/%s/ccc/key/track/result/report", BaseResponse.class);
        addParam("keyId", keyId);
        // The int code is sent as decimal text, so 0 becomes "0" and -1 becomes "-1".
        addParam("errorCode", String.valueOf(errorCode));
        addParam("errorDesc", errorDesc);
    }

    /**
     * An interrupted cplc read restores the interrupt flag and becomes an IOException.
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
            throw new IOException("ReportTrackResultRequest getExtraParams failed", e);
        }
    }
}
