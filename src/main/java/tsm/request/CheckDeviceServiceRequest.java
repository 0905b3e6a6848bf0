/*
 * Builds a POST to the checkServiceAccessableNoLogin path with NORMAL security and a fixed target
 * of ALL_CONFIG. The caller supplies only the control scope, and addExtraParams adds the CPLC when
 * logged in.
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;

import java.io.IOException;

import response.BaseResponse;
import request.BaseRequest.SecurityLevel;
import request.GsonRequest;
import network.ResultCallback;

public class CheckDeviceServiceRequest extends GsonRequest<BaseResponse> {
    public CheckDeviceServiceRequest(String controlScope, ResultCallback<BaseResponse> callback) {
        super("POST", "api/acl/checkServiceAccessableNoLogin", BaseResponse.class, callback);

        securityLevel = SecurityLevel.NORMAL;
        // The target is hardcoded here, while CheckServiceAccessRequest lets callers choose it.
        addParam("target", "ALL_CONFIG");
        addParam("controlScope", controlScope);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // When not logged in, no cplc key is sent and the request carries only target and
            // controlScope.
            if (AppEnvironment.isLoggedIn()) {
                CardInfo cardInfo = new CardInfo("DUMMY");
                addParam("cplc", cardInfo.getTerminal().getCPLC());
            }
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("CheckDeviceServiceRequest getExtraParams failed", e);
        }
    }
}
