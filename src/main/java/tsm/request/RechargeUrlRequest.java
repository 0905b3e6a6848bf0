/*
 * GET for the recharge URL of the campus card named by cid. addExtraParams adds the CPLC. An
 * interruption becomes an IOException, and an IOException from the read passes through.
 */
package tsm.request;

import com.google.gson.reflect.TypeToken;
import com.miui.dalmedor.entity.CardInfo;

import java.io.IOException;

import app.net.response.ServiceUrlResponse;
import request.GsonRequest;

public class RechargeUrlRequest extends GsonRequest<ServiceUrlResponse> {
    public RechargeUrlRequest(String str) {
        super("GET", "api/%s/campusCard/getRechargeUrl", TypeToken.get(ServiceUrlResponse.class));
        addParam("cid", str);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            addParam("cplc", new CardInfo("DUMMY").getTerminal().getCPLC());
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers up the stack still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("QueryRechargeURLRequest addExtraParams failed", e);
        }
    }
}
