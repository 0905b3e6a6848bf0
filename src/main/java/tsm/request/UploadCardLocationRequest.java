/*
 * Builds a GET to the uploadCardLocation path with city, city code and coordinates, using NORMAL
 * security.
 */
package tsm.request;

import com.google.gson.reflect.TypeToken;

import response.BaseResponse;
import request.BaseRequest.SecurityLevel;
import request.GsonRequest;
import network.ResultCallback;

public class UploadCardLocationRequest extends GsonRequest<BaseResponse> {
    public UploadCardLocationRequest(String city, String cityCode, double longitude, double latitude, ResultCallback<BaseResponse> callback) {
        // Uses the TypeToken form of the superclass constructor.
        super("GET", "api/%s/spcard/uploadCardLocation", TypeToken.get(BaseResponse.class), callback);

        addParam("city", city);
        addParam("cityCode", cityCode);
        // As in the other requests, la carries latitude and lo carries longitude.
        addParam("la", String.valueOf(latitude));
        addParam("lo", String.valueOf(longitude));
        securityLevel = SecurityLevel.NORMAL;
    }
}
