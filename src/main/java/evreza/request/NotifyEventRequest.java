/*
 * Posts one event of the given type for a key to the ICCOA v2 notify endpoint, expecting only a
 * base response.
 */
package evreza.request;

import request.GsonRequest;
import response.BaseResponse;

public class NotifyEventRequest extends GsonRequest<BaseResponse> {

    public NotifyEventRequest(String keyId, String eventType) {
        super("POST", "api/%s/iccoa/v2/key/event/notify", BaseResponse.class);
        addParam("keyId", keyId);
        addParam("eventType", eventType);
    }
}
