/*
 * Posts a cancellation for the merchant deduction contract whose id is given, reporting the
 * BaseResponse to the supplied callback.
 */
package tsm.request;

import response.BaseResponse;
import request.GsonRequest;
import network.ResultCallback;

public class CancelDeductContractRequest extends GsonRequest<BaseResponse> {
    public CancelDeductContractRequest(String contractId, ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/merchantDeduct/cancelContract", BaseResponse.class, callback);
        addParam("contractId", contractId);
    }
}
