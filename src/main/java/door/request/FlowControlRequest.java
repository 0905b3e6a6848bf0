/*
 * GET request that queries flow control for a community and parses the reply into
 * ApplyRecordResponse. It sends the product id, the community code and the businessId, and
 * BaseTerminalRequest adds the terminal parameters. A null communityInfo throws in the
 * constructor.
 */
package door.request;

import com.miui.dalmedor.entity.CommunityInfo;

import app.evreza.response.ApplyRecordResponse;
import network.ResultCallback;

public class FlowControlRequest extends BaseTerminalRequest<ApplyRecordResponse> {

    public FlowControlRequest(CommunityInfo communityInfo, String businessId, ResultCallback<ApplyRecordResponse> callback) {
        super("GET", "api/%s/v3/flowcontrol/query", ApplyRecordResponse.class, callback);

        addParam("productId", communityInfo.getProductId());
        addParam("communityCode", communityInfo.getCommunityCode());
        addParam("businessId", businessId);
    }
}
