/*
 * GET listing the available arts for the door card product given by productId, with the result
 * delivered to the callback.
 */
package tsm.request;

import com.miui.dalmedor.entity.DoorCardArtsListInfo;

import network.ResultCallback;
import request.GsonRequest;

public class DoorCardArtsListRequest extends GsonRequest<DoorCardArtsListInfo> {
    public DoorCardArtsListRequest(String str, ResultCallback<DoorCardArtsListInfo> resultCallback) {
        super("GET", "api/%s/doorCardV2/listArts", DoorCardArtsListInfo.class, resultCallback);
        addParam("productId", str);
    }
}
