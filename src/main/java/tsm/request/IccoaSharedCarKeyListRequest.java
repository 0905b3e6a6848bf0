/*
 * Lists the shares of one ICCOA v2 car key by GET, sending the key's id and a queryType; key must
 * not be null since its id is read at construction.
 */
package tsm.request;

import com.miui.dalmedor.entity.CarKeyCardInfo;

import app.net.response.SharedKeysResponse;
import request.GsonRequest;
import network.ResultCallback;

public class IccoaSharedCarKeyListRequest extends GsonRequest<SharedKeysResponse> {

    public IccoaSharedCarKeyListRequest(CarKeyCardInfo key, String queryType, ResultCallback<SharedKeysResponse> callback) {
        super("GET", "api/%s/iccoa/v2/key/share/list", SharedKeysResponse.class, callback);
        addParam("keyId", key.getKeyId());
        addParam("queryType", queryType);

    }
}
