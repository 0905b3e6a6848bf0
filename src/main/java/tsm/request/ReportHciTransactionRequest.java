/*
 * Builds a POST to the reportHciTransaction path with an aid and its HCI content.
 */
package tsm.request;

import response.BaseResponse;
import request.GsonRequest;

public class ReportHciTransactionRequest extends GsonRequest<BaseResponse> {
    public ReportHciTransactionRequest(String aid, String content) {
        // Passes an explicit null callback.
        super("POST", "api/%s/op/transitCard/reportHciTransaction", BaseResponse.class, null);
        addParam("aid", aid);
        addParam("hciContent", content);
    }
}
