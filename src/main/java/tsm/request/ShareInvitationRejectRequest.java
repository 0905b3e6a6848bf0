/*
 * POST rejecting a share invitation, identified by the vehicle OEM id and the share id, with the
 * result delivered to the callback.
 */
package tsm.request;

import network.ResultCallback;
import request.GsonRequest;
import response.BaseResponse;

public class ShareInvitationRejectRequest extends GsonRequest<BaseResponse> {
    public ShareInvitationRejectRequest(String str, String str2, ResultCallback<BaseResponse> resultCallback) {
        super("POST", "api/%s/iccoa/v2/key/shareInvitation/reject", BaseResponse.class, resultCallback);
        addParam("vehicleOEMId", str);
        addParam("shareId", str2);
    }
}
