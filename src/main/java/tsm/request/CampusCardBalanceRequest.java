/*
 * GET for the balance of the campus card named by cid. addExtraParams adds the CPLC read from a
 * terminal. An interruption is turned into an IOException, while an IOException from the read
 * passes through unchanged.
 */
package tsm.request;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CardInfo;

import java.io.IOException;

import app.net.response.BalanceResponse;
import request.GsonRequest;

public class CampusCardBalanceRequest extends GsonRequest<BalanceResponse> {
    public CampusCardBalanceRequest(String str) {
        super("GET", "api/%s/campusCard/checkBalance", TypeToken.get(BalanceResponse.class));
        addParam("cid", str);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so code further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("QueryBalanceRequest addExtraParams failed", e);
        }
    }
}
