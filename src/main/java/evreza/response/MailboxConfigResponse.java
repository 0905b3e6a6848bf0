package evreza.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * The relay mailbox configuration for a device model, and how a shared key is shown; both are
 * handed on to the key framework as JSON.
 */
public class MailboxConfigResponse extends RelayResponse {
    @SerializedName("data")
    private Data mData;

    public Data getData() {
        return mData;
    }

    public static class Data {
        @SerializedName("displayInformation")
        private JsonObject mDisplayInformation;
        @SerializedName("mailboxConfiguration")
        private JsonObject mMailboxConfiguration;

        public JsonPayload getDisplayInformation() {
            return mDisplayInformation == null ? null : new JsonPayload(mDisplayInformation);
        }

        public JsonPayload getMailboxConfiguration() {
            return mMailboxConfiguration == null ? null : new JsonPayload(mMailboxConfiguration);
        }
    }

    /** A JSON object handed on as it came. */
    public static class JsonPayload {
        private final JsonObject mJson;

        JsonPayload(JsonObject json) {
            mJson = json;
        }

        public String toJson() {
            return mJson.toString();
        }

        public String toJsonString() {
            return toJson();
        }
    }
}
