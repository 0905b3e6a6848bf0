/*
 * GET listing share invitations for one car key, sending the key's id and the caller's query type,
 * with the result delivered to the given callback.
 */
package tsm.request;

import com.miui.dalmedor.entity.CarKeyCardInfo;

import app.net.response.CarKeyListResponse;
import network.ResultCallback;
import request.GsonRequest;

public class CarKeyShareListRequest extends GsonRequest<CarKeyListResponse> {
    public CarKeyShareListRequest(CarKeyCardInfo carKeyCardInfo, String str, ResultCallback<CarKeyListResponse> resultCallback) {
        super("GET", "api/%s/ccc/key/shareInvitation/list", CarKeyListResponse.class, resultCallback);
        addParam("keyId", carKeyCardInfo.getKeyId());
        addParam("queryType", str);
    }
}
