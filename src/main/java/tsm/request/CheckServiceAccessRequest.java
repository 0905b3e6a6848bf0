/*
 * Builds a POST to the checkServiceAccess path for one control scope, with an optional resource.
 * Three constructors share the same path and differ only in which parameters they add.
 * addExtraParams appends the CPLC when logged in.
 */
package tsm.request;

import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.util.AppEnvironment;

import java.io.IOException;

import response.BaseResponse;
import request.GsonRequest;
import network.ResultCallback;

public class CheckServiceAccessRequest extends GsonRequest<BaseResponse> {
    public CheckServiceAccessRequest(String controlScope, ResultCallback<BaseResponse> callback) {
        // The short form delegates with the target fixed to ALL_CONFIG.
        this("ALL_CONFIG", controlScope, callback);
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // Logged-out requests carry no cplc key.
            if (AppEnvironment.isLoggedIn()) {
                CardInfo cardInfo = new CardInfo("DUMMY");
                addParam("cplc", cardInfo.getTerminal().getCPLC());
            }
        } catch (IOException | InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("CheckServiceAccessRequest getExtraParams failed", e);
        }
    }

    /**
     * This constructor does not set securityLevel, so it stays at whatever the superclass starts
     * with.
     */
    public CheckServiceAccessRequest(String target, String controlScope, ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/acl/checkServiceAccess", BaseResponse.class, callback);

        addParam("target", target);
        addParam("controlScope", controlScope);
    }


    /**
     * Same as the three-argument form, plus a resource parameter.
     */
    public CheckServiceAccessRequest(String target, String controlScope, String resource, ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/acl/checkServiceAccess", BaseResponse.class, callback);

        addParam("target", target);
        addParam("controlScope", controlScope);
        addParam("resource", resource);
    }
}
