package tsm.request;

import response.BaseResponse;
import request.BaseRequest2;

public class ReportHciTransactionRequest extends BaseRequest2<BaseResponse> {
    public ReportHciTransactionRequest(String aid, String content) {
        // Passes a null callback. The content is sent under "hciContent".
        super("POST", "api/%s/op/transitCard/reportHciTransaction", BaseResponse.class, null);
        addParam("aid", aid);
        addParam("hciContent", content);
    }
}
