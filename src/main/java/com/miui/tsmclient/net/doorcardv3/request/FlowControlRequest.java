/*
 * Builds a flow-control query for one community and business, keyed by the community's product id
 * and code. Device parameters come from the base class's addExtraParams.
 */
package com.miui.tsmclient.net.doorcardv3.request;

import android.content.Context;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.tsmclient.net.doorcardv3.response.FlowControlResponse;

public class FlowControlRequest extends CommunityCardBaseRequest<FlowControlResponse> {

    public FlowControlRequest(Context context, CommunityInfo communityInfo,
            String businessId, ResponseListener<FlowControlResponse> listener) {
        super(context, 0, "api/%s/v3/flowcontrol/query", FlowControlResponse.class, listener);
        // communityInfo must be non-null because its fields are read directly.
        addParams("productId", communityInfo.getProductId());
        addParams("communityCode", communityInfo.getCommunityCode());
        addParams("businessId", businessId);
    }
}
