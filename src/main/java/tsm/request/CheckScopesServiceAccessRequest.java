/*
 * Builds a GET to the checkScopesServiceAccess path for several control scopes at once and decodes
 * the reply into CheckScopeServiceAccessResponseInfo. The scope list is sent as one JSON string,
 * and addExtraParams adds the CPLC when logged in.
 */
package tsm.request;

import com.google.gson.Gson;
import com.miui.dalmedor.entity.CardInfo;
import com.miui.dalmedor.entity.CheckScopeServiceAccessResponseInfo;
import com.miui.dalmedor.util.AppEnvironment;

import java.io.IOException;
import java.util.List;

import request.GsonRequest;
import network.ResultCallback;

public class CheckScopesServiceAccessRequest extends GsonRequest<CheckScopeServiceAccessResponseInfo> {

    public CheckScopesServiceAccessRequest(String target, List<String> controlScopeList, ResultCallback<CheckScopeServiceAccessResponseInfo> callback) {
        super("GET", "api/%s/acl/checkScopesServiceAccess", CheckScopeServiceAccessResponseInfo.class, callback);
        addParam("target", target);
        // Gson turns the list [a, b] into the single string ["a","b"]. A null list becomes the
        // text null.
        addParam("controlScopes", new Gson().toJson(controlScopeList));
    }

    @Override
    public void addExtraParams() throws IOException {
        super.addExtraParams();
        try {
            // The cplc parameter is added only for a logged-in user.
            if (AppEnvironment.isLoggedIn()) {
                CardInfo cardInfo = new CardInfo("DUMMY");
                addParam("cplc", cardInfo.getTerminal().getCPLC());
            }
        } catch (IOException | InterruptedException e) {
            // Both failure types become an IOException after the interrupt flag is set.
            Thread.currentThread().interrupt();
            throw new IOException("CheckScopeServiceAccessRequest getExtraParams failed", e);
        }
    }
}
