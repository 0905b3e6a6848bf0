/*
 * Uploads the data read from a Mifare tag for a community and business, alongside the product id
 * and community code.
 */
package com.miui.tsmclient.net.doorcardv3.request;

import android.content.Context;

import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.dalmedor.entity.CommunityInfo;
import com.miui.dalmedor.entity.MifareTag;

public class UploadCardDataRequest extends CommunityCardBaseRequest<CommonResponseInfo> {

    public UploadCardDataRequest(Context context, CommunityInfo communityInfo,
            MifareTag mifareTag, String businessId,
            ResponseListener<CommonResponseInfo> listener) {
        super(context, 0, "api/%s/v3/data/upload", CommonResponseInfo.class, listener);
        addParams("productId", communityInfo.getProductId());
        addParams("communityCode", communityInfo.getCommunityCode());
        // mifareTag must be non-null; the whole tag is serialized into this single JSON string
        // field.
        addParams("cardData", mifareTag.toJsonString());
        addParams("businessId", businessId);
    }
}
