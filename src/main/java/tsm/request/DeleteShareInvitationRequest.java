package tsm.request;

import response.BaseResponse;
import request.GsonRequest;

public class DeleteShareInvitationRequest extends GsonRequest<BaseResponse> {

    public DeleteShareInvitationRequest(String vehicleOEMId, String shareId) {
        // POST without a callback. Both ids are sent exactly as given.
        super("POST", "api/%s/iccoa/v2/key/shareInvitation/delete", BaseResponse.class);
        addParam("vehicleOEMId", vehicleOEMId);
        addParam("shareId", shareId);
    }
}
