/*
 * Builds a POST to the checkServiceAvailable path whose body parameters all come from a
 * ServiceAvailableInfo. Each entry of the info's parameter map becomes one request parameter.
 */
package tsm.request;

import android.content.Context;

import com.miui.dalmedor.entity.ServiceAvailableInfo;

import java.util.Map;

import response.BaseResponse;
import request.GsonRequest;
import network.ResultCallback;

public class CheckServiceAvailableRequest extends GsonRequest<BaseResponse> {
    public CheckServiceAvailableRequest(Context context, ServiceAvailableInfo serviceAvailableInfo, ResultCallback callback) {
        super("POST", "api/%s/acl/checkServiceAvailable", BaseResponse.class, callback);

        // When the info is null, the request is sent with none of its parameters.
        if (serviceAvailableInfo != null) {
            Map<String, String> params = serviceAvailableInfo.getParams(context);
            // Each map entry is copied as one key/value parameter.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                addParam(entry.getKey(), entry.getValue());
            }
        }
    }
}
