package tsm.request;

import app.net.response.UserInfoResponse;
import request.BaseRequest2;

public class ShareInvitationUserInfoRequest extends BaseRequest2<UserInfoResponse> {
    public ShareInvitationUserInfoRequest(String str, String str2) {
        super("GET", "api/%s/iccoa/v2/key/shareInvitation/queryUserInfo", UserInfoResponse.class);
        // The constructor takes (keyId, queryParam), but queryParam is added first.
        addParam("queryParam", str2);
        addParam("keyId", str);
    }
}
