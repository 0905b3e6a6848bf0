package tsm.request;

import com.miui.dalmedor.entity.DoorCardProductResponseInfo;

import request.BaseRequest2;
import network.ResultCallback;

public class DoorCardProductDetailRequest extends BaseRequest2<DoorCardProductResponseInfo> {

    public DoorCardProductDetailRequest(String productId, ResultCallback<DoorCardProductResponseInfo> callback) {
        super("GET", "api/%s/doorCardV2/queryDoorCardProductByProductId", DoorCardProductResponseInfo.class, callback);
        addParam("productId", productId);
    }
}
