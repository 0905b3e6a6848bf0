/*
 * Builds a POST to the getUPQrTokenId path carrying one reference id, decoding into
 * QRTokenIdResponse.
 */
package tsm.request;

import com.miui.dalmedor.entity.QRTokenIdResponse;

import request.GsonRequest;
import network.ResultCallback;

public class GetUPQrTokenIdRequest extends GsonRequest<QRTokenIdResponse> {
    public GetUPQrTokenIdRequest(String vcReferenceId, ResultCallback<QRTokenIdResponse> callback) {
        super("POST", "api/%s/se/getUPQrTokenId", QRTokenIdResponse.class, callback);
        // String.valueOf turns a null id into the text "null" instead of a null value.
        addParam("vcRefId", String.valueOf(vcReferenceId));
    }
}
