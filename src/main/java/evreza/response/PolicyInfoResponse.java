package evreza.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import response.BaseResponse;

/**
 * The server's car-key policy, handed on to the key framework as JSON.
 */
public class PolicyInfoResponse extends BaseResponse {
    @SerializedName("data")
    private JsonObject mPolicy;

    public Policy getPolicy() {
        return mPolicy == null ? null : new Policy(mPolicy);
    }

    public static class Policy {
        private final JsonObject mJson;

        Policy(JsonObject json) {
            mJson = json;
        }

        public String toJson() {
            return mJson.toString();
        }
    }
}
