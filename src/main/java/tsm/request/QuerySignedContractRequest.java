/*
 * Builds a POST to the querySignedContractUnderChannel path for one deduct channel, decoding into
 * SignedContractResponseInfo.
 */
package tsm.request;

import com.miui.dalmedor.entity.SignedContractResponseInfo;

import request.GsonRequest;
import network.ResultCallback;

public class QuerySignedContractRequest extends GsonRequest<SignedContractResponseInfo> {
    public QuerySignedContractRequest(String deductChannel, ResultCallback<SignedContractResponseInfo> callback) {
        super("POST", "api/%s/merchantDeduct/querySignedContractUnderChannel", SignedContractResponseInfo.class, callback);
        addParam("deductChannel", deductChannel);
    }
}
