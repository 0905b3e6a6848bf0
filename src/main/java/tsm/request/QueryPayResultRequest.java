/*
 * Builds a POST to the queryAndUpdatePayResult path for one transaction and reuses
 * PayOrderRequest.PayOrderResponse as the reply type. It adds a hashed device id at construction
 * and a cplc value in addExtraParams.
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;

import java.io.IOException;

import request.GsonRequest;

public class QueryPayResultRequest extends GsonRequest<PayOrderRequest.PayOrderResponse> {
    public QueryPayResultRequest(String transactionNo, String vcReferenceId) {
        super("POST", "api/%s/unionPayQrScan/queryAndUpdatePayResult", PayOrderRequest.PayOrderResponse.class);
        addParam("transactionNo", transactionNo);
        addParam("vcReferenceId", vcReferenceId);
        // The device id is hashed with a null card info and is computed once, when the request is
        // created.
        addParam("deviceId", DeviceUtils.getHashedDeviceId(AppEnvironment.getContext(), null));
    }

    @Override
    public void addExtraParams() throws IOException {
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            // When logged out, cplc is sent as an empty string, so the key is always present.
            addParam("cplc", AppEnvironment.isLoggedIn() ? cardInfo.getTerminal().getCPLC() : "");
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("QueryPayResultRequest addExtraParams failed", e);
        }
    }
}
