/*
 * GET for the transaction-record query URL of the campus card named by cid. addExtraParams adds
 * the CPLC, and an interruption is turned into an IOException.
 */
package tsm.request;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CardInfo;

import java.io.IOException;

import app.net.response.PageUrlResponse;
import request.GsonRequest;

public class TradeLogUrlRequest extends GsonRequest<PageUrlResponse> {
    public TradeLogUrlRequest(String str) {
        super("GET", "api/%s/campusCard/getTransRecordQueryUrl", TypeToken.get(PageUrlResponse.class));
        addParam("cid", str);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored so callers can still see that the thread was
            // interrupted.
            throw new IOException("QueryTradeLogURLRequest addExtraParams failed", e);
        }
    }
}
