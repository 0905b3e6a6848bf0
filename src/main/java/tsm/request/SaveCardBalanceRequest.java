/*
 * Builds a POST to the saveCardBalance path with NORMAL security and a caller-built cardsInfo
 * string. It adds the CPLC when readable and takes its URL source from an AuthEndpoint.
 */
package tsm.request;

import android.text.TextUtils;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.Logger;

import java.io.IOException;

import response.BaseResponse;
import endpoint.AuthEndpoint;
import endpoint.ResponseParser;
import request.BaseRequest.SecurityLevel;
import request.GsonRequest;
import network.ResultCallback;

public class SaveCardBalanceRequest extends GsonRequest<BaseResponse> {
    public SaveCardBalanceRequest(String cardsInfo, ResultCallback<BaseResponse> callback) {
        super("POST", "api/op/transitCard/saveCardBalance", BaseResponse.class, callback);
        // Security is set before parameters are added; the constructor order has no effect on the
        // parameters themselves.
        securityLevel = SecurityLevel.NORMAL;
        addParam("cardsInfo", cardsInfo);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // Any failure to read the CPLC is only logged, and an empty CPLC is left out, so the
            // upload proceeds without cplc.
            CardInfo cardInfo = new CardInfo("DUMMY");
            String cplc = cardInfo.getTerminal().getCPLC();
            if (!TextUtils.isEmpty(cplc)) {
                addParam("cplc", cplc);
            }
        } catch (InterruptedException | IOException e) {
            Logger.error("upload cards' balance, get cplc failed.", e);
        }
    }

    @Override
    public ResponseParser createUrlSource() {
        return new AuthEndpoint();
    }
}
