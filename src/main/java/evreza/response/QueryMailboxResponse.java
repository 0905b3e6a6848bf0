package evreza.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The content of a relay mailbox (handed on to the key framework as JSON) and the payload the
 * mailbox carries.
 */
public class QueryMailboxResponse extends RelayResponse {
    @SerializedName("data")
    private JsonObject mData;
    @SerializedName("payloadInfo")
    private PayloadInfo mPayloadInfo;

    public Mailbox getData() {
        return mData == null ? null : new Mailbox(mData);
    }

    public PayloadInfo getPayloadInfo() {
        return mPayloadInfo;
    }

    public static class Mailbox {
        private final JsonObject mJson;

        Mailbox(JsonObject json) {
            mJson = json;
        }

        public String toJson() {
            return mJson.toString();
        }
    }

    public static class PayloadInfo {
        @SerializedName("payload")
        private String mPayload;

        public String getPayload() {
            return mPayload;
        }
    }
}
