/*
 * Builds a GET to the shareInvitation receivedList path for one receiver role.
 */
package tsm.request;

import request.GsonRequest;
import app.net.response.ShareInvitationsResponse;

public class ReceivedShareInvitationListRequest extends GsonRequest<ShareInvitationsResponse> {
    public ReceivedShareInvitationListRequest(int role) {
        super("GET", "api/%s/iccoa/v2/key/shareInvitation/receivedList", ShareInvitationsResponse.class);
        // The role int is sent as decimal text, so 1 becomes "1".
        addParam("receiverType", String.valueOf(role));
    }
}
