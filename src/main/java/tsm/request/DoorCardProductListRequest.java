/*
 * Fetches the full door card product list with a GET and no extra params, parsed into
 * DoorCardProductGroup.
 */
package tsm.request;

import com.miui.dalmedor.entity.DoorCardProductGroup;

import request.GsonRequest;
import network.ResultCallback;

public class DoorCardProductListRequest extends GsonRequest<DoorCardProductGroup> {

    public DoorCardProductListRequest(ResultCallback<DoorCardProductGroup> callback) {
        super("GET", "api/%s/doorCard/product/list", DoorCardProductGroup.class, callback);

    }
}
