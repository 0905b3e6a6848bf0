/*
 * Fetches the share invitations sent for one car key, sending the key's id and a queryType; key
 * must be non-null because its id is read in the constructor.
 */
package tsm.request;

import com.miui.dalmedor.entity.CarKeyCardInfo;

import app.net.response.ShareInvitationsResponse;
import request.GsonRequest;
import network.ResultCallback;

public class CarKeySentInvitationRequest extends GsonRequest<ShareInvitationsResponse> {

    public CarKeySentInvitationRequest(CarKeyCardInfo key, String queryType, ResultCallback<ShareInvitationsResponse> callback) {
        super("GET", "api/%s/iccoa/v2/key/shareInvitation/sentList", ShareInvitationsResponse.class, callback);
        addParam("keyId", key.getKeyId());
        addParam("queryType", queryType);
    }
}
