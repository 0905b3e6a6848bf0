/*
 * Updates a share invitation identified by key id, shared key id and mailbox id, and sends
 * shareKeyDataType as decimal text under the name sharingDataType.
 */
package evreza.request;

import request.GsonRequest;
import response.BaseResponse;

public class UpdateShareInvitationRequest extends GsonRequest<BaseResponse> {

    public UpdateShareInvitationRequest(String keyId, String shareKeyId, String mailboxId, int shareKeyDataType) {
        super("POST", "api/%s/ccc/key/shareInvitation/update", BaseResponse.class);
        addParam("keyId", keyId);
        addParam("shareKeyId", shareKeyId);
        addParam("mailboxId", mailboxId);
        addParam("sharingDataType", String.valueOf(shareKeyDataType));
    }
}
