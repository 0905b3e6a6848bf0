/*
 * Submits the SMS captcha a user typed for a door card, together with the community's product id
 * and code and the mobile number, and parses the reply as DoorCardSmsValidateInfo.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.DoorCardSmsValidateInfo;

public class ValidateDoorCardCaptchaRequest extends SecureRequest<DoorCardSmsValidateInfo> {

    public ValidateDoorCardCaptchaRequest(CommunityInfo communityInfo, String mobile, String captcha, ResponseListener<DoorCardSmsValidateInfo> responseListener) {
        super(0, "api/%s/doorCardV2/validateCaptcha", DoorCardSmsValidateInfo.class, responseListener);
        // communityInfo must be non-null because its getters are called while the request is being
        // built.
        addParams("productId", communityInfo.getProductId());
        addParams("communityCode", communityInfo.getCommunityCode());
        addParams("mobile", mobile);
        addParams("captcha", captcha);
    }
}
