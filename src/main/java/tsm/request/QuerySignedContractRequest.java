package tsm.request;

import com.miui.dalmedor.entity.SignedContractResponseInfo;

import request.BaseRequest2;
import network.ResultCallback;

public class QuerySignedContractRequest extends BaseRequest2<SignedContractResponseInfo> {
    /**
     * Lists signed contracts for one deduction channel. No card name is sent.
     */
    public QuerySignedContractRequest(String deductChannel, ResultCallback<SignedContractResponseInfo> callback) {
        super("POST", "api/%s/merchantDeduct/querySignedContractUnderChannel", SignedContractResponseInfo.class, callback);
        addParam("deductChannel", deductChannel);
    }
}
