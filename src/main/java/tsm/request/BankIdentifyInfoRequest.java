/*
 * GET request for identify info, decoded into the nested response class. Extra params add "cplc",
 * which holds the terminal's CPLC when logged in and a hashed device id otherwise. Success needs
 * both the base check and a non-null data object.
 */
package tsm.request;

import com.google.gson.annotations.SerializedName;
import com.miui.tsmclient.entity.BankIdentifyInfo;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;

import java.io.IOException;

import network.ResultCallback;
import request.GsonRequest;
import response.BaseResponse;

public class BankIdentifyInfoRequest extends GsonRequest<BankIdentifyInfoRequest.BankIdentifyInfoResponse> {
    public BankIdentifyInfoRequest(ResultCallback<BankIdentifyInfoResponse> resultCallback) {
        super("GET", "api/%s/unionPay/v2/queryIdentifyInfo", BankIdentifyInfoResponse.class, resultCallback);
    }

    @Override // request.GsonRequest
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            // The terminal is read only for logged-in users; otherwise the hashed device id is
            // sent in its place.
            addParam("cplc", AppEnvironment.checkLoggedIn(AppEnvironment.getContext()) ? cardInfo.getTerminal().getCPLC()
                    : DeviceUtils.getHashedDeviceId(AppEnvironment.getContext(), cardInfo));
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            // The cause is kept inside the IOException, so the original read or interrupt error
            // stays visible.
            throw new IOException("BankIdentifyInfoRequest getExtraParams failed", e);
        }
    }

    public static class BankIdentifyInfoResponse extends BaseResponse {
        @SerializedName("data")
        private BankIdentifyInfo data;

        @Override // response.BaseResponse
        public boolean isSuccess() {
            return super.isSuccess() && this.data != null;
        }

        public BankIdentifyInfo getData() {
            return this.data;
        }
    }
}
