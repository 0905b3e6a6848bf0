/*
 * POST request that creates a community entry from a CommunityInfo, sending aid, product id,
 * community code, the community name as customizedName, and the businessId. The terminal
 * parameters come from BaseTerminalRequest.
 */
package door.request;

import com.miui.dalmedor.entity.CommunityInfo;

import response.BaseResponse;
import network.ResultCallback;

public class CommunityCreateRequest extends BaseTerminalRequest<BaseResponse> {

    public CommunityCreateRequest(CommunityInfo communityInfo, String businessId, ResultCallback<BaseResponse> callback) {
        super("POST", "api/%s/v3/create", BaseResponse.class, callback);

        // A null communityInfo returns before any own parameter is added, not even businessId, so
        // only the terminal parameters are sent.
        if (communityInfo == null) {
            return;
        }
        addParam("aid", communityInfo.getAid());
        addParam("productId", communityInfo.getProductId());
        addParam("communityCode", communityInfo.getCommunityCode());
        addParam("customizedName", communityInfo.getCommunityName());
        addParam("businessId", businessId);
    }
}
