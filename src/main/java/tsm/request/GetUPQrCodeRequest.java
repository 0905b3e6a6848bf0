/*
 * Builds a POST to the getUPQrCode path with a reference id, card type, device id and an optional
 * location, decoding into QrCodeResponse.
 */
package tsm.request;

import android.location.Location;

import request.GsonRequest;
import app.net.response.QrCodeResponse;

public class GetUPQrCodeRequest extends GsonRequest<QrCodeResponse> {
    public GetUPQrCodeRequest(String vcReferenceId, int type, Location location, String deviceId) {
        super("POST", "api/%s/se/getUPQrCode", QrCodeResponse.class);
        addParam("vcRefId", vcReferenceId);
        // The int type is sent as decimal text, so 2 becomes "2".
        addParam("bankCardType", String.valueOf(type));
        // Coordinates are sent only when a location is given. For example, latitude 39.9 is sent
        // as la "39.9".
        if (location != null) {
            addParam("la", String.valueOf(location.getLatitude()));
            addParam("lo", String.valueOf(location.getLongitude()));
        }
        addParam("deviceId", deviceId);
    }
}
