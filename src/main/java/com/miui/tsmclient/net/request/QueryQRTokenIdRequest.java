/*
 * Looks up a QR token id for a virtual card reference and delivers a QRTokenIdResponse to the
 * listener.
 */
package com.miui.tsmclient.net.request;

import com.miui.tsmclient.common.net.ResponseListener;
import com.miui.tsmclient.common.net.request.SecureRequest;
import com.miui.dalmedor.entity.QRTokenIdResponse;

public class QueryQRTokenIdRequest extends SecureRequest<QRTokenIdResponse> {

    public QueryQRTokenIdRequest(String vcRefId,ResponseListener<QRTokenIdResponse> listener) {
        super(1, "api/%s/se/getUPQrTokenId", QRTokenIdResponse.class,  listener);
        // String.valueOf turns a null reference into the text "null" rather than leaving the value
        // null.
        addParams("vcRefId", String.valueOf(vcRefId));
    }

}
