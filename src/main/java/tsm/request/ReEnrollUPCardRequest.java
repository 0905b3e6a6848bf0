/*
 * Builds a POST to the reEnrollUPCard path carrying one reference id, with no callback.
 */
package tsm.request;

import response.BaseResponse;
import request.GsonRequest;

public class ReEnrollUPCardRequest extends GsonRequest<BaseResponse> {
    public ReEnrollUPCardRequest(String vcReferenceId) {
        super("POST", "api/%s/se/reEnrollUPCard", BaseResponse.class);
        addParam("vcRefId", vcReferenceId);
    }
}
