/*
 * Builds the POST that activates a key; the constructor used picks the endpoint, and only the
 * two-argument form also sends a dkAttestation.
 */
package evreza.request;

import request.GsonRequest;
import response.BaseResponse;

public class ActivateKeyRequest extends GsonRequest<BaseResponse> {

    public ActivateKeyRequest(String keyId) {
        super("POST", "api/%s/ccc/key/active", BaseResponse.class);
        addParam("keyId", keyId);
    }

    public ActivateKeyRequest(String keyId, String dkAttestation) {
        super("POST", "api/%s/iccoa/v2/key/activate", BaseResponse.class);
        addParam("keyId", keyId);
        addParam("dkAttestation", dkAttestation);
    }
}
