/*
 * Asks the bus-card wrapSeInfo endpoint for an SeInfoResponse, given an issuer token, a card name
 * and a CPLC; no response listener is passed.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.SeInfoResponse;

public class WrapSeInfoRequest extends SecureRequest<SeInfoResponse> {

    public WrapSeInfoRequest(String issuerToken, String CardName, String cplc) {
        super(1, "api/%s/busCard/outApp/wrapSeInfo", SeInfoResponse.class);
        // The issuer token is sent under the "spId" key.
        addParams("spId", issuerToken)
                .addParams("cardName", CardName)
                .addParams("cplc", cplc);
    }
}
