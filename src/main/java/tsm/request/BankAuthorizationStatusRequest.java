/*
 * GET request for an authorization status, decoded into the nested response class. On top of the
 * base extra params it adds a "cplc" value: the terminal's CPLC when logged in, otherwise a hashed
 * device id. A response counts as successful only when its data is present.
 */
package tsm.request;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.entity.BankAuthorizationStatus;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;

import java.io.IOException;

import network.ResultCallback;
import request.GsonRequest;
import response.BaseResponse;

public class BankAuthorizationStatusRequest extends GsonRequest<BankAuthorizationStatusRequest.BankAuthorizationStatusResponse> {
    public BankAuthorizationStatusRequest(ResultCallback<BankAuthorizationStatusResponse> resultCallback) {
        super("GET", "api/%s/unionPay/authorization/status", BankAuthorizationStatusResponse.class, resultCallback);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            // Logged-out users get the hashed device id under the same "cplc" key, so the request
            // always carries that parameter.
            addParam("cplc", AppEnvironment.checkLoggedIn(AppEnvironment.getContext()) ? cardInfo.getTerminal().getCPLC()
                    : DeviceUtils.getHashedDeviceId(AppEnvironment.getContext(), cardInfo));
        } catch (IOException | InterruptedException e) {
            // Both failure types become one IOException that keeps the cause, so callers handle a
            // single type.
            Thread.currentThread().interrupt();
            throw new IOException("BankAuthorizationStatusRequest getExtraParams failed", e);
        }
    }

    public static class BankAuthorizationStatusResponse extends BaseResponse {
        @SerializedName("data")
        private BankAuthorizationStatus data;

        @Override // response.BaseResponse
        public boolean isSuccess() {
            // A base success with a missing "data" object still counts as failure.
            return super.isSuccess() && this.data != null;
        }

        public BankAuthorizationStatus getData() {
            return this.data;
        }
    }
}
