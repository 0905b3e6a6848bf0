/*
 * Asks the door card service to send a captcha for a product to a mobile number, decoding the
 * reply into DoorCardCaptchaInfo.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.tsmclient.entity.DoorCardCaptchaInfo;

public class GetDoorCardCaptchaRequest extends SecureRequest<DoorCardCaptchaInfo> {

    public GetDoorCardCaptchaRequest(String mobile,String productId,ResponseListener<DoorCardCaptchaInfo> responseListener) {
        super(0,"api/%s/doorCardV2/sendCaptcha", DoorCardCaptchaInfo.class, responseListener);
        // Parameters are added productId first, the reverse of the constructor argument order.
        addParams("productId",productId);
        addParams("mobile",mobile);
    }
}
