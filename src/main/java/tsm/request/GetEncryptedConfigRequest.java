/*
 * Builds a GET to the encryptedConfig path for one keyId, with no callback. It decodes the reply's
 * data object into a CarKeyListResponse.EncryptedShareKey held by the nested response.
 */
package tsm.request;

import com.google.gson.annotations.SerializedName;

import response.BaseResponse;
import request.GsonRequest;
import app.net.response.CarKeyListResponse;

public class GetEncryptedConfigRequest extends GsonRequest<GetEncryptedConfigRequest.EncryptedConfigResponse> {
    public GetEncryptedConfigRequest(String keyId) {
        super("GET", "api/%s/ccc/key/notification/encryptedConfig", EncryptedConfigResponse.class);
        addParam("keyId", keyId);
    }

    public static class EncryptedConfigResponse extends BaseResponse {
        /**
         * The reply's data object maps here and is exposed through getConfig.
         */
        @SerializedName("data")
        private CarKeyListResponse.EncryptedShareKey config;

        public CarKeyListResponse.EncryptedShareKey getConfig() {
            return config;
        }
    }
}
