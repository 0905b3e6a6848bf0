package tsm.request;

import request.BaseRequest2;
import response.BaseResponse;

/**
 * Saves the HCI data a transit card's applet reported after a transaction.
 */
public class ReportHciDataRequest extends BaseRequest2<BaseResponse> {
    public ReportHciDataRequest(String aid, String hciContent) {
        super("POST", "api/%s/op/transitCard/saveHciRecord", BaseResponse.class);
        addParam("aid", aid);
        addParam("hciData", hciContent);
    }
}
