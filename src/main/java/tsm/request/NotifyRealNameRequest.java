/*
 * Builds a POST to the identify notify path with no body parameters of its own. addExtraParams
 * adds a cplc value that is either the terminal CPLC or a hashed device id.
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;
import com.miui.dalmedor.util.DeviceUtils;

import java.io.IOException;

import response.BaseResponse;
import request.GsonRequest;
import network.ResultCallback;

public class NotifyRealNameRequest extends GsonRequest<BaseResponse> {
    public NotifyRealNameRequest(ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/unionPay/identify/notify", BaseResponse.class, callback);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();

        try {
            CardInfo cardInfo = new CardInfo("DUMMY");
            // When logged in, the value is the CPLC; otherwise it is a hashed device id. Both are
            // sent under the same cplc key.
            String cardId = AppEnvironment.checkLoggedIn(AppEnvironment.getContext()) ? cardInfo.getTerminal().getCPLC() : DeviceUtils.getHashedDeviceId(AppEnvironment.getContext(), cardInfo);
            addParam("cplc", cardId);
        } catch (IOException | InterruptedException e) {
            // Sets the interrupt flag and wraps the failure as an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("NotifyRealNameSucceedRequest getExtraParams failed", e);
        }
    }
}
