/*
 * Fetches the policy with a GET that has no parameters and no callback, and parses the reply into
 * PolicyInfoResponse.
 */
package evreza.request;

import evreza.response.PolicyInfoResponse;
import request.GsonRequest;

public class PolicyRequest extends GsonRequest<PolicyInfoResponse> {
    public PolicyRequest() {
        super("GET", "api/%s/ccc/policy", PolicyInfoResponse.class, null);
    }
}
