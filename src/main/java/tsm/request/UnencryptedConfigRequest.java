/*
 * Builds a POST to the unencryptedConfig path with a key id, the plain configuration and its
 * modification timestamp.
 */
package tsm.request;

import response.BaseResponse;
import request.GsonRequest;

public class UnencryptedConfigRequest extends GsonRequest<BaseResponse> {
    public UnencryptedConfigRequest(String keyId, long modifiedTimestamp, String unencryptedConfig) {
        super("POST", "api/%s/ccc/key/notification/unencryptedConfig", BaseResponse.class);
        addParam("keyId", keyId);
        addParam("unencryptedConfig", unencryptedConfig);
        // The long timestamp is sent as decimal text, for example 1700 becomes "1700".
        addParam("modifiedTimestamp", String.valueOf(modifiedTimestamp));
    }
}
