package tsm.request;

import request.GsonRequest;
import response.BaseResponse;

/**
 * Saves the HCI data a transit card's applet reported after a transaction.
 */
public class ReportHciDataRequest extends GsonRequest<BaseResponse> {
    public ReportHciDataRequest(String aid, String hciContent) {
        super("POST", "api/%s/op/transitCard/saveHciRecord", BaseResponse.class);
        addParam("aid", aid);
        addParam("hciData", hciContent);
    }
}
