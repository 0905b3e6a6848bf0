/*
 * Builds the POST that deletes a share invitation, identified by the key id and the mailbox id.
 */
package evreza.request;

import request.GsonRequest;
import response.BaseResponse;

public class DeleteShareInvitationRequest extends GsonRequest<BaseResponse> {

    public  DeleteShareInvitationRequest(String keyId, String mailboxId) {
        super("POST", "api/%s/ccc/key/shareInvitation/delete", BaseResponse.class);
        addParam("keyId", keyId);
        addParam("mailboxId", mailboxId);
    }
}
