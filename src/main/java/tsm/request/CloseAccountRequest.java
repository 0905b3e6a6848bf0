package tsm.request;

import app.net.response.PrivacyFailingReasonsResponse;
import network.ResultCallback;
import request.GsonRequest;

public class CloseAccountRequest extends GsonRequest<PrivacyFailingReasonsResponse> {

    public CloseAccountRequest(ResultCallback<PrivacyFailingReasonsResponse> cb) {
        // The response carries reasons that closing failed. The base class adds no extra
        // parameters.
        super("POST", "api/%s/user/closeAccount/close", PrivacyFailingReasonsResponse.class, cb);
    }
}
