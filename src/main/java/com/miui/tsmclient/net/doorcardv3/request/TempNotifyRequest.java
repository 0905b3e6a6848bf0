/*
 * Sends a create call carrying the community's aid, product id, code and name plus the business
 * id, using method code 1.
 */
package com.miui.tsmclient.net.doorcardv3.request;

import android.content.Context;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CommunityInfo;

public class TempNotifyRequest extends CommunityCardBaseRequest<CommonResponseInfo> {

    public TempNotifyRequest(Context context, CommunityInfo communityInfo, String businessId,
            ResponseListener<CommonResponseInfo> listener) {
        super(context, 1, "api/%s/v3/create", CommonResponseInfo.class, listener);
        // With a null community the request keeps only what the base class adds, and businessId is
        // not sent either.
        if (communityInfo == null) {
            return;
        }
        addParams("aid", communityInfo.getAid());
        addParams("productId", communityInfo.getProductId());
        addParams("communityCode", communityInfo.getCommunityCode());
        // The community name goes under the customizedName key.
        addParams("customizedName", communityInfo.getCommunityName());
        addParams("businessId", businessId);
    }
}
