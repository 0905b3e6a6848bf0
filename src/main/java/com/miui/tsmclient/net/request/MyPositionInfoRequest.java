/*
 * Queries the user's position info as MyPositionInfo, either with no parameters or with a latitude
 * and longitude pair.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.BaseRequest;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.MyPositionInfo;

public class MyPositionInfoRequest extends SecureRequest<MyPositionInfo> {

    public MyPositionInfoRequest(ResponseListener<MyPositionInfo> listener) {
        super(0, "api/geography/queryMyInfo", MyPositionInfo.class, listener);
        // Both constructors switch the request type to NORMAL after the super call.
        mRequestType = BaseRequest.RequestType.NORMAL;
    }

    public MyPositionInfoRequest(ResponseListener<MyPositionInfo> listener, double lat, double lng) {
        super(0, "api/geography/queryMyInfo", MyPositionInfo.class, listener);
        // Coordinates go out as Java double strings, so 31.5 becomes "31.5"; addParams returns the
        // request, which lets the calls chain.
        addParams("la", String.valueOf(lat)).addParams("lo", String.valueOf(lng));
        mRequestType = BaseRequest.RequestType.NORMAL;
    }

}
