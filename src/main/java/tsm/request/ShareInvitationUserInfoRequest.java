package tsm.request;

import app.net.response.UserInfoResponse;
import request.GsonRequest;

/**
 * GET for the user info behind a share invitation. The first argument is the key id and the second
 * the query param, although they are added in the reverse order.
 */
public class ShareInvitationUserInfoRequest extends GsonRequest<UserInfoResponse> {
    public ShareInvitationUserInfoRequest(String str, String str2) {
        super("GET", "api/%s/iccoa/v2/key/shareInvitation/queryUserInfo", UserInfoResponse.class);
        addParam("queryParam", str2);
        addParam("keyId", str);
    }
}
