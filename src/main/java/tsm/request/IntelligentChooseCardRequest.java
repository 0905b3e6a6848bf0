/*
 * Access check for the INTELLIGENT_CHOOSE_CARD scope over three features, built on
 * CheckScopesServiceAccessRequest. It adds the caller's select-card version as an extra parameter.
 */
package tsm.request;

import com.miui.dalmedor.entity.CheckScopeServiceAccessResponseInfo;

import java.util.ArrayList;
import java.util.List;

import network.ResultCallback;

public class IntelligentChooseCardRequest extends CheckScopesServiceAccessRequest {
    /**
     * Filled once in the static block and passed as the same list to every instance.
     */
    private static final List<String> features = new ArrayList<>();

    static {
        features.add("READER_STRATEGY");
        features.add("ELECTRONIC_FENCE");
        features.add("WIFI_BASED_CARD_SELECTION");
    }

    public IntelligentChooseCardRequest(String str, ResultCallback<CheckScopeServiceAccessResponseInfo> resultCallback) {
        super("INTELLIGENT_CHOOSE_CARD", features, resultCallback);
        addParam("bspSelectCardVersion", str);
    }
}
