package tsm.request;

import response.BaseResponse;
import request.BaseRequest2;
import network.ResultCallback;

/**
 * Cancels a merchant deduction contract by its id.
 */
public class CancelDeductContractRequest extends BaseRequest2<BaseResponse> {
    public CancelDeductContractRequest(String contractId, ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/merchantDeduct/cancelContract", BaseResponse.class, callback);
        addParam("contractId", contractId);
    }
}
