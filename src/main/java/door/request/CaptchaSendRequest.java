/*
 * POST request that asks the server to send a captcha to a phone number. The constructor sets the
 * community's product id and code, the phone number and the businessId, and BaseTerminalRequest
 * adds the terminal parameters later. A null communityInfo throws NullPointerException in the
 * constructor.
 */
package door.request;

import com.miui.dalmedor.entity.CommunityInfo;

import response.BaseResponse;
import network.ResultCallback;

public class CaptchaSendRequest extends BaseTerminalRequest<BaseResponse> {

    public CaptchaSendRequest(CommunityInfo communityInfo,String phoneNumber, String businessId,
                              ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/v3/captcha/send", BaseResponse.class, callback);

        addParam("productId", communityInfo.getProductId());
        addParam("communityCode", communityInfo.getCommunityCode());
        addParam("phoneNumber", phoneNumber);
        addParam("businessId", businessId);
    }
}
