/*
 * Builds a POST to the verifySpInfo path with a service provider id, card name and app signature.
 */
package tsm.request;

import response.BaseResponse;
import request.GsonRequest;

public class VerifySpInfoRequest extends GsonRequest<BaseResponse> {
    public VerifySpInfoRequest(String spId, String cardName, String appSign) {
        super("POST", "api/%s/busCard/outApp/verifySpInfo", BaseResponse.class);

        // Chained calls work because addParam returns the request.
        addParam("spId", spId)
                .addParam("cardName", cardName)
                .addParam("appSign", appSign);
    }
}
