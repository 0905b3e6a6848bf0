package tsm.request;

import com.miui.dalmedor.entity.DoorCardProductGroup;

import request.BaseRequest2;
import network.ResultCallback;

/**
 * Fetches the door card product list. It takes no parameters.
 */
public class DoorCardProductListRequest extends BaseRequest2<DoorCardProductGroup> {

    public DoorCardProductListRequest(ResultCallback<DoorCardProductGroup> callback) {
        super("GET", "api/%s/doorCard/product/list", DoorCardProductGroup.class, callback);

    }
}
