/*
 * GET request that checks a captcha the user typed for a phone number. The constructor sets the
 * community's product id and code, the phone, the captcha and the businessId, and
 * BaseTerminalRequest adds the terminal parameters when extra parameters are built. communityInfo
 * must be non-null, or the constructor throws NullPointerException.
 */
package door.request;

import com.miui.dalmedor.entity.CommunityInfo;

import response.BaseResponse;
import network.ResultCallback;

public class CaptchaValidateRequest extends BaseTerminalRequest<BaseResponse> {

    public CaptchaValidateRequest(CommunityInfo communityInfo,String phoneNumber, String businessId,String captcha,
                                  ResultCallback<BaseResponse> callback) {
        super("GET", "api/%s/v3/captcha/validate", BaseResponse.class, callback);

        addParam("productId", communityInfo.getProductId());
        addParam("communityCode", communityInfo.getCommunityCode());
        addParam("phoneNumber", phoneNumber);
        addParam("captcha", captcha);
        addParam("businessId", businessId);
    }
}
