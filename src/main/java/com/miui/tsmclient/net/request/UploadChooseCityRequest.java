/*
 * Sends a chosen city's name and code plus its coordinates to the card-location upload endpoint,
 * whose path keeps a "%s" placeholder like the other requests here.
 */
package com.miui.tsmclient.net.request;

import com.google.gson.reflect.TypeToken;
import com.miui.tsmclient.common.data.CommonResponseInfo;
import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.BaseRequest;
import com.miui.tsmclient.common.net.request.SecureRequest;

public class UploadChooseCityRequest extends SecureRequest<CommonResponseInfo> {

    /**
     * The longitude argument comes before latitude, while "la" is added before "lo"; callers must
     * keep the constructor's argument order.
     */
    public UploadChooseCityRequest(String cityName, String cityCode, double longitude, double latitude,
                                   ResponseListener<CommonResponseInfo> responseListener) {
        super(0, "api/%s/spcard/uploadCardLocation", TypeToken.get(CommonResponseInfo.class), responseListener);
        addParams("city", cityName);
        addParams("cityCode", cityCode);
        // String.valueOf(double) gives Java's shortest round-trip text, so 39.9 is sent as "39.9"
        // but a tiny value such as 0.0001 becomes "1.0E-4".
        addParams("la", String.valueOf(latitude));
        addParams("lo", String.valueOf(longitude));
        mRequestType = BaseRequest.RequestType.NORMAL;
    }
}
