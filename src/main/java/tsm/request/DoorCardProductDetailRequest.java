/*
 * Fetches one door card product by productId with a GET, delivering the parsed
 * DoorCardProductResponseInfo to the callback.
 */
package tsm.request;

import com.miui.dalmedor.entity.DoorCardProductResponseInfo;

import request.GsonRequest;
import network.ResultCallback;

public class DoorCardProductDetailRequest extends GsonRequest<DoorCardProductResponseInfo> {

    public DoorCardProductDetailRequest(String productId, ResultCallback<DoorCardProductResponseInfo> callback) {
        super("GET", "api/%s/doorCardV2/queryDoorCardProductByProductId", DoorCardProductResponseInfo.class, callback);
        addParam("productId", productId);
    }
}
