/*
 * Request that uploads card data for a community. The tag is turned into JSON by toJsonString and
 * sent as cardData, together with the product id, the community code and the businessId.
 * communityInfo and tag must both be non-null, or the constructor throws.
 */
package door.request;

import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.MifareTag;

import response.BaseResponse;
import network.ResultCallback;

public class DataUploadRequest extends BaseTerminalRequest<BaseResponse> {

    public DataUploadRequest(CommunityInfo communityInfo, MifareTag tag, String businessId, ResultCallback<BaseResponse> callback) {
        super("GET", "api/%s/v3/data/upload", BaseResponse.class, callback);

        addParam("productId", communityInfo.getProductId());
        addParam("communityCode", communityInfo.getCommunityCode());
        addParam("cardData", tag.toJsonString());
        addParam("businessId", businessId);
    }
}
