/*
 * Request for the full city list, parsed into GroupCityInfo, with no listener.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.request.BaseRequest;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.GroupCityInfo;

public class IssuedCardCityInfoRequest extends SecureRequest<GroupCityInfo> {
    public IssuedCardCityInfoRequest() {
        super(0, "api/geography/getAllCity", GroupCityInfo.class, null);
        // Replaces the inherited request type with NORMAL; the path here also has no %s
        // placeholder.
        mRequestType = BaseRequest.RequestType.NORMAL;
    }

}
