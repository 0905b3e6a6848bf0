/*
 * Request for door card products, either filtered by card type through one endpoint or listed from
 * the issuers endpoint when no type is given.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.DoorCardProducts;

public class QueryDoorCardProductListRequest extends SecureRequest<DoorCardProducts> {
    public QueryDoorCardProductListRequest(int cardType, ResponseListener<DoorCardProducts> listener) {
        super(0, "api/%s/doorCardV2/queryDoorCardProductByCardType", DoorCardProducts.class, listener);
        // The card type is sent as its decimal string.
        addParams("cardType", String.valueOf(cardType));
    }

    public QueryDoorCardProductListRequest(ResponseListener<DoorCardProducts> listener) {
        // No parameters are added for the issuers endpoint.
        super(0, "api/%s/doorCard/issuers", DoorCardProducts.class, listener);
    }

}
