/*
 * Fetches door card products of one card type, sending the int as its decimal string, e.g.
 * cardType 3 is sent as "3".
 */
package tsm.request;

import com.miui.dalmedor.entity.DoorCardProducts;

import request.GsonRequest;
import network.ResultCallback;

public class DoorCardProductsByTypeRequest extends GsonRequest<DoorCardProducts> {

    public DoorCardProductsByTypeRequest(int cardType, ResultCallback<DoorCardProducts> callback) {
        super("GET", "api/%s/doorCardV2/v2/queryDoorCardProductByCardType", DoorCardProducts.class, callback);
        addParam("cardType", String.valueOf(cardType));
    }
}
