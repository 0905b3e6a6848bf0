/*
 * Asks the service to send a captcha to a phone number for a community and business. It uses
 * method code 1, unlike the query requests, which use 0.
 */
package com.miui.tsmclient.net.doorcardv3.request;

import android.content.Context;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CommunityInfo;

public class SendCaptchaRequest extends CommunityCardBaseRequest<CommonResponseInfo> {

    public SendCaptchaRequest(Context context, CommunityInfo communityInfo, String tel,
            String businessId, ResponseListener<CommonResponseInfo> listener) {
        super(context, 1, "api/%s/v3/captcha/send", CommonResponseInfo.class, listener);
        addParams("productId", communityInfo.getProductId());
        addParams("communityCode", communityInfo.getCommunityCode());
        // The number is passed as given, without formatting.
        addParams("phoneNumber", tel);
        addParams("businessId", businessId);
    }
}
