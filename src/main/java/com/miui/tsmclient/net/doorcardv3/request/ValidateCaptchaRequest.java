/*
 * Checks a captcha the user entered. It carries the same product, community, phone and business
 * parameters as SendCaptchaRequest, plus the captcha itself.
 */
package com.miui.tsmclient.net.doorcardv3.request;

import android.content.Context;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CommunityInfo;

public class ValidateCaptchaRequest extends CommunityCardBaseRequest<CommonResponseInfo> {

    public ValidateCaptchaRequest(Context context, CommunityInfo communityInfo, String tel,
            String businessId, String captcha,
            ResponseListener<CommonResponseInfo> listener) {
        super(context, 0, "api/%s/v3/captcha/validate", CommonResponseInfo.class, listener);
        addParams("productId", communityInfo.getProductId());
        addParams("communityCode", communityInfo.getCommunityCode());
        addParams("phoneNumber", tel);
        // The captcha text is forwarded unchanged.
        addParams("captcha", captcha);
        addParams("businessId", businessId);
    }
}
