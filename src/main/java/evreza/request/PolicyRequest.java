package evreza.request;

import evreza.response.PolicyInfoResponse;
import request.BaseRequest2;

public class PolicyRequest extends BaseRequest2<PolicyInfoResponse> {
    /**
     * GET with no parameters of its own and a null callback.
     */
    public PolicyRequest() {
        super("GET", "api/%s/ccc/policy", PolicyInfoResponse.class, null);
    }
}
